/*
 * Holds one player's result record, with its fields mapped to snake_case JSON keys through
 * kotlinx.serialization.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, keys that have defaults may be missing, but player_id, name, score and word_count
 * must be present or decoding fails.
 */
@Serializable
data class ResultPlayer(
    @SerialName("player_id") val playerId: Long,
    val name: String,
    val score: Int,
    @SerialName("word_score") val wordScore: Int = 0,
    @SerialName("bonus_points") val bonusPoints: Int = 0,
    val bonuses: List<String> = emptyList(),
    @SerialName("word_count") val wordCount: Int,
    val words: List<String> = emptyList(),
    @SerialName("best_word") val bestWord: String? = null,
    @SerialName("best_points") val bestPoints: Int = 0
)
