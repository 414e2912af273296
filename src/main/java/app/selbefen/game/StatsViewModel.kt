package app.selbefen.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.selbefen.data.ApiException
import app.selbefen.data.AppContainer
import app.selbefen.data.HistoryRound
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The stats tabs state machine. History is lazy: switching to History before
 * it has loaded starts the first fetch, and an older page loads when asked
 * for. Round results for the expanded card are fetched on tap and discarded
 * on collapse.
 */
class StatsViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(StatsState())
    val state: StateFlow<StatsState> = _state.asStateFlow()

    private var prefLoaded = false
    private var statsJob: Job? = null
    private var historyJob: Job? = null
    private var resultsJob: Job? = null

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        statsJob?.cancel()
        statsJob = viewModelScope.launch {
            // Read the stored preference only once, and before the fetch that uses it; it counts as
            // read once applied, so a refresh that cancels this one reads it again. setFullOnly
            // marks it read so a later refresh can't overwrite the user's choice.
            if (!prefLoaded) {
                val full = container.prefs.statsFullOnly()
                prefLoaded = true
                _state.update { it.copy(fullOnly = full) }
            }
            try {
                val stats = container.api.myStats(_state.value.fullOnly)
                _state.update { it.copy(loading = false, stats = stats, error = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(e)
                _state.update { it.copy(loading = false, error = container.describe(e)) }
            }
        }
    }

    fun setFullOnly(enabled: Boolean) {
        prefLoaded = true
        _state.update { it.copy(fullOnly = enabled) }
        // Kept out of statsJob, so the cancel in refresh() can't cut the write short.
        viewModelScope.launch { container.prefs.saveStatsFullOnly(enabled) }
        refresh()
    }

    fun showTab(tab: StatsTab) {
        _state.update { it.copy(tab = tab) }
        if (tab == StatsTab.History && !_state.value.history.loaded) {
            loadMoreHistory()
        }
    }

    fun refreshTab() {
        if (_state.value.tab == StatsTab.Stats) {
            refresh()
        } else {
            // Clears the cursor so the forced load starts again from the newest page instead of
            // appending to old rows.
            _state.update {
                it.copy(history = it.history.copy(rounds = emptyList(), nextBefore = null, loaded = false))
            }
            loadMoreHistory(force = true)
        }
    }

    fun loadMoreHistory(force: Boolean = false) {
        val history = _state.value.history
        // force lets a tab refresh replace a page fetch still in flight; the cancel below drops
        // it.
        if (history.loading && !force) return
        // Loaded with no cursor means the last page has arrived.
        if (history.loaded && history.nextBefore == null) return
        _state.update { it.copy(history = it.history.copy(loading = true, error = null)) }
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            try {
                val page = container.api.myHistory(_state.value.history.nextBefore)
                _state.update {
                    it.copy(history = it.history.copy(
                        loading = false,
                        loaded = true,
                        rounds = it.history.rounds + page.rounds,
                        nextBefore = page.nextBefore,
                    ))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(e)
                _state.update {
                    it.copy(history = it.history.copy(loading = false, error = container.describe(e)))
                }
            }
        }
    }

    /** Expand a row and fetch its round results. */
    fun openRound(round: HistoryRound) {
        _state.update {
            it.copy(history = it.history.copy(open = round, results = null, resultsError = null))
        }
        resultsJob?.cancel()
        resultsJob = viewModelScope.launch {
            try {
                val results = container.api.results(round.roundId)
                _state.update {
                    // Drop results that arrive after another round was opened or this one closed.
                    if (it.history.open == round) {
                        it.copy(history = it.history.copy(results = results))
                    } else it
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(history = it.history.copy(resultsError = container.describe(e)))
                }
            }
        }
    }

    fun closeRound() {
        // Cancelled first so a late response can't fill results for a closed card.
        resultsJob?.cancel()
        _state.update {
            it.copy(history = it.history.copy(open = null, results = null, resultsError = null))
        }
    }

    private fun failed(e: Exception) {
        // An unauthorized response signs the user out.
        if (e is ApiException && e.code == 401) container.signOut()
    }
}
