/*
 * Serializable value type pairing a word with its points, path and foundBy list.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The foundBy field is encoded and decoded under the name found_by.
 */
@Serializable
data class ResultWord(
    val word: String,
    val points: Int,
    val path: List<Int>,
    @SerialName("found_by") val foundBy: List<Long>
)
