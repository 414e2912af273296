/*
 * Wraps one name string so kotlinx.serialization encodes it as an object with a name field.
 */
package app.selbefen.data

import kotlinx.serialization.Serializable

@Serializable
data class NameIn(val name: String)
