/*
 * Serializable result carrying accepted words, rejected strings, scores and bonuses, with
 * snake_case JSON keys for both scores.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without accepted, rejected or round_score; a missing word_score becomes 0 and
 * missing bonuses an empty list.
 */
@Serializable
data class WordsOut(
    val accepted: List<FoundWord>,
    val rejected: List<String>,
    @SerialName("word_score") val wordScore: Int = 0,
    val bonuses: List<Bonus> = emptyList(),
    @SerialName("round_score") val roundScore: Int,
)
