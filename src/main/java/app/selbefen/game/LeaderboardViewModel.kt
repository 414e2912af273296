/*
 * Fetches either the all-time or the daily leaderboard through the container's API and publishes
 * each outcome as a LeaderboardState on a StateFlow. show picks the scope and refresh starts the
 * fetch. Each new fetch cancels the one before it.
 */
package app.selbefen.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.selbefen.data.AppContainer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LeaderboardViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(LeaderboardState())
    val state: StateFlow<LeaderboardState> = _state.asStateFlow()

    // One in-flight fetch at a time.
    private var job: Job? = null

    /** Show one scope; resets the state when switching scopes, then always re-fetches. */
    fun show(allTime: Boolean) {
        // Switching scope drops the old board and error.
        if (allTime != _state.value.allTime) {
            _state.value = LeaderboardState(allTime = allTime)
        }
        refresh()
    }

    fun refresh() {
        // Captured so the result is stored under the requested scope.
        val allTime = _state.value.allTime
        // The current board stays visible while reloading.
        _state.value = _state.value.copy(loading = true, error = null)
        job?.cancel()
        job = viewModelScope.launch {
            try {
                val board = if (allTime) container.api.allTimeLeaderboard()
                else container.api.dailyLeaderboard()
                _state.value = LeaderboardState(allTime = allTime, loading = false, board = board)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as an error.
                throw e
            } catch (e: Exception) {
                // Keeps any earlier board alongside the error.
                _state.value = _state.value.copy(loading = false, error = container.describe(e))
            }
        }
    }
}
