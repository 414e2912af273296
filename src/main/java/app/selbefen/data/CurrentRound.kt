/*
 * Holds one round's state as decoded by kotlinx.serialization: timing, board, salted word hashes,
 * optional board extras, and the player's own words, bonuses and score. JSON keys are snake_case,
 * mapped through SerialName.
 */
package app.selbefen.data

import app.selbefen.game.BoardRules
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present or decoding fails. Absent optional fields fall back to
 * empty maps or lists, zero score, null super-word data, or BoardRules.TARGET_WORDS for minWords.
 */
@Serializable
data class CurrentRound(
    @SerialName("round_id") val roundId: Long,
    val phase: String,
    @SerialName("server_now") val serverNow: Double,
    @SerialName("starts_at") val startsAt: Double,
    @SerialName("play_ends_at") val playEndsAt: Double,
    @SerialName("results_ends_at") val resultsEndsAt: Double,
    @SerialName("play_seconds") val playSeconds: Int,
    @SerialName("results_seconds") val resultsSeconds: Int,
    val board: List<String>,
    val salt: String,
    @SerialName("word_hashes") val wordHashes: Map<String, Int>,
    @SerialName("total_words") val totalWords: Int,
    @SerialName("bonus_points") val bonusPoints: Map<String, Int> = emptyMap(),
    @SerialName("tile_values") val tileValues: Map<String, Int> = emptyMap(),
    val kind: String = BoardKind.NORMAL,
    @SerialName("min_words") val minWords: Int = BoardRules.TARGET_WORDS,
    @SerialName("super_word_length") val superWordLength: Int? = null,
    @SerialName("super_word_hash") val superWordHash: String? = null,
    @SerialName("my_words") val myWords: List<FoundWord> = emptyList(),
    @SerialName("my_bonuses") val myBonuses: List<Bonus> = emptyList(),
    @SerialName("my_score") val myScore: Int = 0,
) {
    /**
     * Only the exact phase string "play" counts, so any other or unknown phase reads as not
     * playing.
     */
    val isPlaying get() = phase == "play"
}
