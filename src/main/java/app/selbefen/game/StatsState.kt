package app.selbefen.game

import app.selbefen.data.PlayerStats

/**
 * Everything the stats screen shows.
 */
data class StatsState(
    val loading: Boolean = true,
    val stats: PlayerStats? = null,
    val error: String? = null,
    val fullOnly: Boolean = false,
    // Which stats view is showing.
    val tab: StatsTab = StatsTab.Stats,
    val history: HistoryState = HistoryState(),
)
