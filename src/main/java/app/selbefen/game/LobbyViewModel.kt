/*
 * Polls the server's lobby in one coroutine loop and publishes the lobby, the last error and a
 * seconds countdown through a StateFlow. The loop starts with start() and ends with stop(). Each
 * fetch records the server's time with the clock, and the countdown is measured on that clock.
 * Every 250 ms the countdown is recomputed. The lobby is fetched again every 20 ticks, or as soon
 * as the current phase's end time has passed.
 */
package app.selbefen.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.selbefen.data.ApiClient
import app.selbefen.data.ApiException
import app.selbefen.data.AppContainer
import app.selbefen.data.Lobby

import java.util.concurrent.CancellationException

import kotlin.math.ceil

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Polls the server lobby and keeps a countdown to the end of the current phase. */
class LobbyViewModel(private val container: AppContainer) : ViewModel() {

    private val api: ApiClient = container.api
    private val clock = container.clock

    private val _state = MutableStateFlow(LobbyState())
    val state: StateFlow<LobbyState> = _state.asStateFlow()

    private var job: Job? = null

    /** Start polling for the lobby state. */
    fun start() {
        // Keeps a second call from launching a duplicate polling loop.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            refresh()
            var tick = 0
            while (true) {
                delay(TICK_MILLIS)
                // Refresh every REFRESH_TICKS ticks, or as soon as the current phase is over.
                if (++tick >= REFRESH_TICKS || tick()) {
                    refresh()
                    tick = 0
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun refresh() {
        // Marks taken before and after the request bracket the round trip passed to clock.record
        // with the server's time.
        val mark = clock.mark()
        try {
            val lobby: Lobby = api.lobby()
            clock.record(lobby.serverNow, mark, clock.mark())
            _state.update { it.copy(lobby = lobby, error = null) }
            tick()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 signs the user out, and the error is still shown.
            if (e is ApiException && e.code == 401) container.signOut()
            _state.update { it.copy(error = container.describe(e)) }
        }
    }

    /** Recompute the countdown; returns true when the current phase must end now. */
    private fun tick(): Boolean {
        val lobby = _state.value.lobby ?: return false
        val end = if (lobby.isPlaying) lobby.playEndsAt else lobby.resultsEndsAt
        val remaining = end - clock.now()
        // For example, 2.3 s remaining shows 3 and negative time shows 0. At -0.6 this returns
        // true and forces a refresh.
        _state.update { it.copy(secondsLeft = maxOf(0, ceil(remaining).toInt())) }
        return remaining <= -0.5
    }

    private companion object {
        const val TICK_MILLIS = 250L
        const val REFRESH_TICKS = 20
    }
}
