package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A past round with our own score, plus the best word if there is one
// (best_word null / best_points 0 when there isn't).
@Serializable
data class HistoryRound(
    @SerialName("round_id") val roundId: Long,
    @SerialName("starts_at") val startsAt: Double = 0.0,
    val date: String,
    val kind: String = BoardKind.NORMAL,
    val score: Int,
    @SerialName("word_count") val wordCount: Int,
    val rank: Int,
    @SerialName("player_count") val playerCount: Int,
    val full: Boolean = true,
    @SerialName("best_word") val bestWord: String? = null,
    @SerialName("best_points") val bestPoints: Int = 0,
)
