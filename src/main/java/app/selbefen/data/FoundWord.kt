/*
 * Serializable word with its points; a missing path decodes to an empty list.
 */
package app.selbefen.data

import kotlinx.serialization.Serializable

@Serializable
data class FoundWord(val word: String, val points: Int, val path: List<Int> = emptyList())
