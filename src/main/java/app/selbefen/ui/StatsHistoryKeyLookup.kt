/*
 * Maps a history list index to the key keyOf gives for that round.
 */
package app.selbefen.ui

import app.selbefen.data.HistoryRound

internal class StatsHistoryKeyLookup(private val keyOf: (HistoryRound) -> Any, private val rows: List<HistoryRound>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(rows[index])
}
