/*
 * Builds the row for one history round by index and wires a tap on it to onOpen.
 */
package app.selbefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.selbefen.data.HistoryRound

/** Item content for the history list. */
internal class StatsHistoryItemContent(
    private val rows: List<HistoryRound>,
    private val onOpen: (HistoryRound) -> Unit,
) {
    /**
     * The tap lambda is remembered per row and onOpen, so recomposition reuses it unless either
     * changes.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = rows[index]
        val openRow = remember(row, onOpen) { { onOpen(row) } }
        HistoryRow(row, openRow)
    }
}
