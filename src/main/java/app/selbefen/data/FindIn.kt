/*
 * Serializable pairing of a word string with an ordered list of integers named path.
 */
package app.selbefen.data

import kotlinx.serialization.Serializable

@Serializable
data class FindIn(val word: String, val path: List<Int>)
