/*
 * Serializable record pairing a string bonus kind with its integer point value.
 */
package app.selbefen.data

import kotlinx.serialization.Serializable

@Serializable
data class Bonus(
    val kind: String,
    val points: Int,
)
