package app.selbefen.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.selbefen.data.ApiException
import app.selbefen.data.AppContainer
import app.selbefen.data.CurrentRound
import app.selbefen.data.FoundWord

import java.util.concurrent.CancellationException

import kotlin.math.ceil

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The whole game loop. Holds local state, turns traces into scored outcomes,
 * batches "new" words to the server in the background, and reads results once
 * they mature. [start] launches the loop; the view observes [state].
 */
class GameViewModel(private val container: AppContainer) : ViewModel() {
    private val api = container.api
    private val clock = container.clock

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    private val finds = Finds()
    private var round: CurrentRound? = null

    // words awaiting upload, keyed by word
    private val unsent = LinkedHashMap<String, FoundWord>()
    private var submitJob: Job? = null
    private var loopJob: Job? = null
    private var feedbackCounter = 0L

    /** Kick off the poll loop (idempotent). */
    fun start() {
        if (loopJob?.isActive == true) return
        loopJob = viewModelScope.launch { runLoop() }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
    }

    // ── input ─────────────────────────────────────────────────────────────

    fun onSwipe(swipe: TracedSwipe) {
        val r = round ?: return
        if (_state.value.phase != Phase.Playing) return
        if (clock.now() >= r.playEndsAt) return // play window closed
        if (swipe.path.size < 2) return // a lone tap is not a word

        val outcome = finds.swipe(r.board, swipe) { h -> r.wordHashes[WordHash.of(r.salt, h)] }

        if (outcome.kind == FeedbackKind.New) {
            // Relies on finds.swipe having just appended the new word. Keying by word means a
            // repeat overwrites rather than queues twice.
            unsent[outcome.word] = finds.all.last()
            ensureSubmitting()
        }

        val isSuper = outcome.kind == FeedbackKind.New && isSuperWord(r, outcome.word)
        _state.update { s ->
            withProgress(s).copy(
                superWordFound = s.superWordFound || isSuper,
                feedback = outcome.feedback(++feedbackCounter, r.bonusPoints).copy(superWord = isSuper),
                unsentWords = unsent.size,
            )
        }
    }

    /** Whether [word] is this round's hidden Super Word. */
    private fun isSuperWord(r: CurrentRound, word: String): Boolean =
        r.superWordHash != null && WordHash.of(r.salt, word) == r.superWordHash

    /** Live coverage/bonuses for the open round, straight off [finds]. */
    private fun withProgress(s: GameUiState): GameUiState {
        val coverage = finds.coverage()
        val bonuses = earnedBonuses(coverage)
        val table = round?.bonusPoints ?: emptyMap()
        return s.copy(
            found = finds.all.asReversed().toList(),
            score = finds.wordScore() + bonuses.sumOf { table[it] ?: 0 },
            coverage = coverage,
            bonuses = bonuses,
            bonusPoints = table,
        )
    }

    // ── background loop ───────────────────────────────────────────────────

    private suspend fun runLoop() {
        // Starts as -1 so the first non-playing poll shows that round's results.
        var lastResultsRound = -1L
        while (true) {
            val current = fetchCurrentRound()
            when {
                current == null -> {} // error already shown by fetchCurrentRound
                current.isPlaying -> {
                    playRound(current)
                    showResults(current.roundId, current.resultsEndsAt)
                    // Recorded so the next poll of the same finished round only waits instead of
                    // showing results again.
                    lastResultsRound = current.roundId
                }
                current.roundId != lastResultsRound -> {
                    // Not playing and not shown yet: show this round's results.
                    showResults(current.roundId, current.resultsEndsAt)
                    lastResultsRound = current.roundId
                }
                else -> delay(400) // between rounds: keep polling
            }
        }
    }

    /** Poll once (with a latency measurement). Shows a connection error and
     *  backs off on failure. A 401 signs out via [AppContainer.signOut]. */
    private suspend fun fetchCurrentRound(): CurrentRound? {
        val ping = clock.mark()
        return try {
            val round = api.currentRound()
            clock.record(round.serverNow, ping, clock.mark())
            _state.update { it.copy(connectionError = null) }
            round
        } catch (c: CancellationException) {
            // Rethrown so cancelling the loop is not reported as a connection error and backed
            // off.
            throw c
        } catch (e: Exception) {
            // A 401 signs out but still shows the error and backs off like any other failure.
            if (e is ApiException && e.code == 401) container.signOut()
            _state.update { it.copy(connectionError = container.describe(e)) }
            delay(2000)
            null
        }
    }

    private suspend fun playRound(r: CurrentRound) {
        // Fresh round for us only if it differs from the one we were in.
        if (round?.roundId != r.roundId) { finds.clear(); unsent.clear() }
        round = r
        // Words the server already has are rebuilt locally so score and coverage survive a
        // restart.
        for (w in r.myWords) finds.add(w) // replay anything already server-side

        _state.update {
            withProgress(it).copy(
                phase = Phase.Playing, roundId = r.roundId, board = r.board,
                totalWords = r.totalWords, tileValues = r.tileValues,
                boardKind = r.kind, superWordLength = r.superWordLength,
                superWordFound = r.myWords.any { w -> isSuperWord(r, w.word) },
                feedback = null, unsentWords = unsent.size,
                results = null, resultsError = null,
            )
        }
        if (unsent.isNotEmpty()) ensureSubmitting() // flush anything still pending

        // Tick the countdown until the play window closes.
        while (true) {
            val left = r.playEndsAt - clock.now()
            if (left <= 0) break
            // Rounds up, so 2.3 s left shows 3 and the display reaches 0 only at the deadline.
            _state.update { it.copy(secondsLeft = ceil(left).toInt()) }
            // Waits at most 250 ms and never past the deadline: 0.1 s left waits 100 ms. At least
            // 1 ms avoids a zero-length spin.
            delay(minOf(250L, maxOf(1L, (1000 * left).toLong())))
        }
        _state.update { it.copy(secondsLeft = 0) }
        // Gives pending uploads up to 2.5 s before results are shown. Words still queued after
        // that stay in unsent.
        withTimeoutOrNull(2500) { submitJob?.join() } // best-effort final flush
    }

    // ── upload ────────────────────────────────────────────────────────────

    private fun ensureSubmitting() {
        // Only one uploader runs at a time. A new find joins the running loop's queue.
        if (submitJob?.isActive == true) return
        val r = round ?: return
        submitJob = viewModelScope.launch {
            while (unsent.isNotEmpty()) {
                // A round change abandons the upload; playRound has already cleared the queue for
                // the new round.
                if (round?.roundId != r.roundId) return@launch
                // Snapshot of pending words. Only these are removed on success, so words found
                // during the request stay queued for the next pass.
                val batch = unsent.values.toList()
                try {
                    api.submitWords(r.roundId, batch)
                    for (w in batch) unsent.remove(w.word)
                } catch (c: CancellationException) {
                    // Rethrown so stop() or a cleared scope ends the upload loop instead of being
                    // treated as a failure and retried.
                    throw c
                } catch (e: ApiException) {
                    when (e.code) {
                        401 -> { unsent.clear(); container.signOut() }
                        // These codes drop the queue without retrying. Any other code keeps it and
                        // retries after a second.
                        404, 410, 422 -> unsent.clear()
                        else -> delay(1000) // retry; local list survives
                    }
                } catch (_: Exception) {
                    delay(1000)
                }
                _state.update { it.copy(unsentWords = unsent.size) }
            }
        }
    }

    // ── results ───────────────────────────────────────────────────────────

    private suspend fun showResults(roundId: Long, resultsEndsAt: Double) {
        // Enter the results phase, keeping results only if they already belong to this round.
        _state.update {
            val prev = it.results?.takeIf { r -> r.roundId == roundId }
            it.copy(
                phase = Phase.Results, roundId = roundId,
                results = prev, resultsError = null, nextBoardIn = secondsUntil(resultsEndsAt),
            )
        }
        // Ties the countdown to this call, so cancelling showResults also stops the ticking.
        coroutineScope {
            // Tick the seconds until the next round, independently of the fetch loop.
            val countdown = launch {
                while (true) {
                    _state.update { it.copy(nextBoardIn = secondsUntil(resultsEndsAt)) }
                    delay(250)
                }
            }
            // Fetch this round's results until they arrive or the window is about
            // to close; a 425 means they are not ready yet.
            while (_state.value.results?.roundId != roundId && clock.now() < resultsEndsAt - 1) {
                try {
                    val fetched = api.results(roundId)
                    _state.update { it.copy(results = fetched, resultsError = null) }
                } catch (c: CancellationException) {
                    // Rethrown so cancellation is not shown as a results error.
                    throw c
                } catch (e: ApiException) {
                    // Retry-After is clamped to 250–3000 ms: 5 s waits 3000 ms, a missing value
                    // waits 1000 ms.
                    if (e.code == 425) delay(((e.retryAfterSeconds ?: 1) * 1000L).coerceIn(250L, 3000L))
                    else { _state.update { it.copy(resultsError = container.describe(e)) }; delay(1500) }
                } catch (e: Exception) {
                    _state.update { it.copy(resultsError = container.describe(e)) }
                    delay(1500)
                }
            }
            // Keep the results up until the results window closes.
            delay(maxOf(0L, ((resultsEndsAt - clock.now()) * 1000).toLong()))
            // The countdown loop never ends on its own, so coroutineScope would not return until
            // it is cancelled here.
            countdown.cancel()
            delay(150)
        }
    }

    private fun secondsUntil(t: Double): Int =
        maxOf(0, ceil(t - clock.now()).toInt())
}
