package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scoring statistics for one player, with per-day figures in [days] and the
 * latest round scores in [recentRounds].
 */
@Serializable
data class PlayerStats(
    @SerialName("player_id") val playerId: Long,
    val name: String,
    @SerialName("rounds_played") val roundsPlayed: Int,
    @SerialName("words_found") val wordsFound: Int,
    @SerialName("total_points") val totalPoints: Int,
    @SerialName("word_points") val wordPoints: Int = 0,
    @SerialName("bonus_points") val bonusPoints: Int = 0,
    @SerialName("full_boards") val fullBoards: Int = 0,
    @SerialName("average_score") val averageScore: Double,
    @SerialName("average_word_points") val averageWordPoints: Double,
    @SerialName("average_word_length") val averageWordLength: Double,
    @SerialName("best_word") val bestWord: StatWord? = null,
    @SerialName("longest_word") val longestWord: StatWord? = null,
    @SerialName("best_board") val bestBoard: BestBoard? = null,
    val days: List<DayStats> = emptyList(),
    @SerialName("recent_rounds") val recentRounds: List<RoundScore> = emptyList(),
    @SerialName("full_only") val fullOnly: Boolean = false,
    @SerialName("partial_rounds") val partialRounds: Int = 0,
)
