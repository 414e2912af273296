/*
 * Serializable score record for one round; two fields use snake_case JSON keys.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent kind or full in JSON decode to their defaults.
 */
@Serializable
data class RoundScore(
    @SerialName("round_id") val roundId: Long,
    val date: String,
    val kind: String = BoardKind.NORMAL,
    val score: Int,
    @SerialName("word_count") val wordCount: Int,
    val full: Boolean = true,
)
