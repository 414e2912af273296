/*
 * Pairs a date string with its list of leaderboard entries, serializable through
 * kotlinx.serialization.
 */
package app.selbefen.data

import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    val date: String,
    val entries: List<LeaderboardEntry>,
)
