package app.selbefen.game

import app.selbefen.data.HistoryRound
import app.selbefen.data.RoundResults

/** One page of finished rounds plus the currently opened round's results. */
data class HistoryState(
    val rounds: List<HistoryRound> = emptyList(),
    val nextBefore: Long? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val open: HistoryRound? = null,
    val results: RoundResults? = null,
    val resultsError: String? = null,
)
