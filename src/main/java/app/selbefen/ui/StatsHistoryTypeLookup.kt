/*
 * Maps a history list index to the content type of that round; an index outside rows throws.
 */
package app.selbefen.ui

import app.selbefen.data.HistoryRound

internal class StatsHistoryTypeLookup(
    private val contentTypeOf: (HistoryRound) -> Any?,
    private val rows: List<HistoryRound>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(rows[index])
}
