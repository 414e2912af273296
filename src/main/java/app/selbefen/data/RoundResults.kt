/*
 * Holds a round's results as a kotlinx-serializable record with snake_case JSON keys: the board,
 * end times, totals, and per-word and per-player results.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the input lacks them, kind defaults to BoardKind.NORMAL and superWord to null, so such
 * payloads still decode.
 */
@Serializable
data class RoundResults(
    @SerialName("round_id") val roundId: Long,
    val board: List<String>,
    @SerialName("play_ends_at") val playEndsAt: Double,
    @SerialName("results_ends_at") val resultsEndsAt: Double,
    @SerialName("total_words") val totalWords: Int,
    @SerialName("total_points") val totalPoints: Int,
    val words: List<ResultWord>,
    val players: List<ResultPlayer>,
    val kind: String = BoardKind.NORMAL,
    @SerialName("super_word") val superWord: String? = null,
)
