/*
 * Describes one player's leaderboard row, mapping snake_case keys to Kotlin properties through
 * SerialName annotations.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    @SerialName("player_id") val playerId: Long,
    val name: String,
    @SerialName("total_score") val totalScore: Int,
    @SerialName("rounds_played") val roundsPlayed: Int,
    @SerialName("words_found") val wordsFound: Int,
    @SerialName("best_round") val bestRound: Int,
    @SerialName("full_boards") val fullBoards: Int = 0,
    @SerialName("best_word") val bestWord: String? = null,
    @SerialName("best_word_points") val bestWordPoints: Int = 0,
)
