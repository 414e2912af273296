/*
 * Leaderboard screen state, starting in loading with allTime off.
 */
package app.selbefen.game

import app.selbefen.data.Leaderboard

data class LeaderboardState(
    val allTime: Boolean = false,
    val loading: Boolean = true,
    val board: Leaderboard? = null,
    val error: String? = null,
)
