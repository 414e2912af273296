/*
 * Runs solo offline rounds. On creation it loads the saved setup from the store, and while in
 * Setup each choose call updates, saves and re-reads the best for that setup. startGame builds a
 * board off the main thread, moves Loading to Playing, and starts a ticker coroutine that
 * republishes a progress snapshot until the clock runs out. finish then moves to Results and
 * compares the score with the best stored under the key fixed at start. quit clears the round and
 * returns to Setup, and onScreenStop pauses a live round.
 */
package app.selbefen.game

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A best score is kept per mode + timer + rule set, so switching rules switches the record. */
fun bestKey(timerSeconds: Int, options: BoardOptions): String {
    // Example: 90 seconds, super word on, Rich, high scoring on gives "super_90_rich_high"; 90
    // seconds with Normal and both switches off gives just "90".
    val base = if (options.superWord) "super_$timerSeconds" else "$timerSeconds"
    val richness = if (options.richness == Richness.Normal) ""
        else "_" + options.richness.name.lowercase()
    val hi = if (options.highScoring) "_high" else ""
    return base + richness + hi
}

/**
 * Solo offline mode: the setup options, the timer, and the best score for each setup combination.
 *
 * The board-maker runs off the main thread.
 */
class OfflineViewModel(
    private val loadWords: suspend () -> WordList,
    private val store: OfflineStore,

    /** Builds the board for a round. */
    private val newBoard: (WordList, BoardOptions) -> GeneratedBoard = BoardMaker()::make,
    private val now: () -> Long = SystemClock::elapsedRealtime,
    private val work: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
    private val _state = MutableStateFlow(OfflineUiState())
    val state: StateFlow<OfflineUiState> = _state.asStateFlow()

    /**
     * Null outside a built round, so onSwipe, pause, resume and finish do nothing then; it is set
     * only after a board exists and quit clears it.
     */
    private var game: OfflineGame? = null
    /**
     * Kept so quit can cancel a board that is still being built.
     */
    private var loadJob: Job? = null
    /**
     * At most one ticker runs, because startTicker cancels the previous one before launching.
     */
    private var ticker: Job? = null
    /**
     * Grows by one per accepted swipe and is handed to that swipe's feedback, so each feedback
     * gets a new number.
     */
    private var feedbackCounter = 0L
    /**
     * Pre-incremented, so the first round is numbered 1; progress publishes it as roundId.
     */
    private var gamesStarted = 0L
    /**
     * Fixed when the round is built; finish reads and saves the best under this key.
     */
    private var gameBestKey: String = ""
    /**
     * Read when a board finishes loading, so a round built while the screen is stopped starts
     * paused.
     */
    private var onScreen = true

    init {
        viewModelScope.launch {
            val timer = store.offlineTimer()
            // A stored length that isn't one of OFFLINE_TIMERS falls back to DEFAULT_OFFLINE_TIMER.
            val timerSeconds = if (timer != null && timer in OFFLINE_TIMERS) {
                timer
            } else {
                DEFAULT_OFFLINE_TIMER
            }
            val superWord = store.offlineSuperWord() ?: false
            // A missing or unknown stored name matches no entry and falls back to Normal.
            val richness = Richness.entries.firstOrNull { it.name == store.offlineRichness() }
                ?: Richness.Normal
            val highScoring = store.offlineHighScoring() ?: false
            _state.update {
                it.copy(
                    timerSeconds = timerSeconds,
                    superWord = superWord,
                    richness = richness,
                    highScoring = highScoring,
                )
            }
            // Runs after the update so the key is built from the loaded options, not the defaults.
            refreshBest()
        }
    }

    /** Picking the timer length. */
    fun chooseTimer(seconds: Int) {
        // Options are locked during Loading, Playing and Results; only Setup accepts a change.
        if (_state.value.phase != OfflinePhase.Setup) return
        // best is cleared at once so the record of the previous setup isn't shown while the new
        // one is read.
        _state.update { it.copy(timerSeconds = seconds, best = null) }
        viewModelScope.launch {
            store.saveOfflineTimer(seconds)
            refreshBest()
        }
    }

    /** The super-word switch. */
    fun chooseSuperWord(enabled: Boolean) {
        if (_state.value.phase != OfflinePhase.Setup) return
        _state.update { it.copy(superWord = enabled, best = null) }
        viewModelScope.launch {
            store.saveOfflineSuperWord(enabled)
            refreshBest()
        }
    }

    /** The board richness for the next round. */
    fun chooseRichness(richness: Richness) {
        if (_state.value.phase != OfflinePhase.Setup) return
        _state.update { it.copy(richness = richness, best = null) }
        viewModelScope.launch {
            store.saveOfflineRichness(richness.name)
            refreshBest()
        }
    }

    /** The high-scoring switch. */
    fun chooseHighScoring(enabled: Boolean) {
        if (_state.value.phase != OfflinePhase.Setup) return
        _state.update { it.copy(highScoring = enabled, best = null) }
        viewModelScope.launch {
            store.saveOfflineHighScoring(enabled)
            refreshBest()
        }
    }

    private val OfflineUiState.boardOptions: BoardOptions
        get() = BoardOptions(
            superWord = superWord,
            richness = richness,
            highScoring = highScoring,
        )

    /** Loads the stored best, applied only if the setup hasn't changed in the meantime. */
    private suspend fun refreshBest() {
        val s = _state.value
        val key = bestKey(s.timerSeconds, s.boardOptions)
        // The store read suspends, and the user may change the setup meanwhile. The key is built
        // again inside update so a late result is dropped. Example: read starts for "60", the user
        // switches to super; the current key is "super_60", so best stays null.
        val best = store.offlineBest(key)
        _state.update {
            val cur = bestKey(it.timerSeconds, it.boardOptions)
            if (cur != key) it else it.copy(best = best)
        }
    }

    /** Builds a round off the main thread and starts the clock, or shows an error. */
    fun startGame() {
        // Setup and Results both pass, so a new round can start straight from the results screen.
        if (_state.value.phase == OfflinePhase.Loading || _state.value.phase == OfflinePhase.Playing) {
            return
        }
        // Captured before launching, so the round uses the setup at the time of the tap.
        val seconds = _state.value.timerSeconds
        val options = _state.value.boardOptions

        _state.update {
            it.copy(
                phase = OfflinePhase.Loading,
                newBest = false,
                paused = false,
                error = null,
                superWordAnswer = null,
            )
        }
        loadJob = viewModelScope.launch {
            val board = try {
                val words = loadWords()
                // Word loading runs on the caller's dispatcher; only board making moves to the
                // work dispatcher.
                withContext(work) { newBoard(words, options) }
            } catch (e: CancellationException) {
                // Cancellation from quit is rethrown, so it never shows as a board error.
                throw e
            } catch (e: Exception) {
                // Any other failure returns to Setup; with no message the exception's own text is
                // shown.
                _state.update { it.copy(phase = OfflinePhase.Setup, error = "Couldn't make a board: ${e.message ?: e}") }
                return@launch
            }

            val game = OfflineGame(++gamesStarted, board, seconds, now())
            gameBestKey = bestKey(seconds, options)
            if (!onScreen) game.pause(now())
            // The game is stored before the phase becomes Playing, so swipes accepted after that
            // always find it.
            this@OfflineViewModel.game = game
            _state.update { it.copy(phase = OfflinePhase.Playing, paused = game.paused, game = progress(game, GameUiState())) }
            // A paused start has no ticker; resume starts one.
            if (!game.paused) startTicker()
        }
    }

    /** A swipe on the grid. */
    fun onSwipe(swipe: TracedSwipe) {
        val game = game ?: return
        // Swipes after the clock has run out are ignored, even before the ticker has called
        // finish.
        if (_state.value.phase != OfflinePhase.Playing || game.paused || game.isTimeUp(now())) return
        if (swipe.path.size < 2) return

        val outcome = game.swipe(swipe)
        feedbackCounter++
        val feedback = outcome.feedback(feedbackCounter, BONUS_POINTS)
            .copy(superWord = outcome.kind == FeedbackKind.New && outcome.word == game.superWord)
        _state.update { it.copy(game = progress(game, it.game).copy(feedback = feedback)) }
    }

    fun pause() {
        val game = game ?: return
        if (_state.value.phase != OfflinePhase.Playing || game.paused) return
        // The clock stops before the ticker is cancelled, and the snapshot then shows the frozen
        // time.
        game.pause(now())
        ticker?.cancel()
        _state.update { it.copy(paused = true, game = progress(game, it.game)) }
    }

    fun resume() {
        val game = game ?: return
        if (_state.value.phase != OfflinePhase.Playing || !game.paused) return
        game.resume(now())
        _state.update { it.copy(paused = false, game = progress(game, it.game)) }
        startTicker()
    }

    /** Ends the game early — the same way the clock running out does. */
    fun finish() {
        // Works whether paused or running; pausing freezes the clock so results use the time at
        // finishing.
        val game = game ?: return
        if (_state.value.phase != OfflinePhase.Playing) return
        game.pause(now())
        ticker?.cancel()
        val score = game.score()
        val key = gameBestKey
        _state.update {
            it.copy(
                phase = OfflinePhase.Results,
                paused = false,
                superWordAnswer = game.superWord,
                game = progress(game, it.game).copy(phase = Phase.Results, feedback = null, results = game.results()),
            )
        }
        viewModelScope.launch {
            val best = store.offlineBest(key)
            // A zero score never counts. Example: stored 40, score 55 saves 55 and sets newBest;
            // score 30 keeps 40.
            val newBest = score > 0 && (best == null || score > best)
            if (newBest) store.saveOfflineBest(key, score)
            _state.update { it.copy(best = if (newBest) score else best, newBest = newBest) }
        }
    }

    fun quit() {
        loadJob?.cancel()
        ticker?.cancel()
        game = null
        _state.update { it.copy(phase = OfflinePhase.Setup, game = GameUiState(), newBest = false, paused = false) }
        // The setup may differ from the key finish used, so the best is read again for the current
        // setup.
        viewModelScope.launch { refreshBest() }
    }

    /**
     * Whether the screen is showing. The clock stops when it isn't.
     */
    fun onScreenStart() {
        // Returning to the screen does not resume; resume must be called.
        onScreen = true
        // The clock is left paused.
    }

    fun onScreenStop() {
        onScreen = false
        // Does nothing when no round is playing.
        pause()
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (true) {
                val game = game ?: return@launch
                if (game.isTimeUp(now())) {
                    // finish cancels this ticker, and the return ends the loop either way.
                    finish()
                    return@launch
                }
                _state.update { it.copy(game = progress(game, it.game)) }
                // Sleeps at most 250 ms, less when less time is left, so finish fires close to
                // zero. Example: 120 ms left gives a 120 ms sleep; the floor of 1 keeps the delay
                // positive.
                val sleep = if (game.timed) game.millisLeft(now()).coerceIn(1L, 250L) else 250L
                delay(sleep)
            }
        }
    }

    private fun progress(g: OfflineGame, s: GameUiState): GameUiState {
        val t = now()
        val coverage = g.finds.coverage()
        return s.copy(
            phase = Phase.Playing,
            roundId = g.number,
            board = g.board,
            secondsLeft = if (g.timed) ceil(g.millisLeft(t) / 1000.0).toInt() else 0,
            elapsedSeconds = if (g.timed) null else (g.playedMillis(t) / 1000).toInt(),
            found = g.finds.all.asReversed().toList(),
            score = g.score(),
            totalWords = g.points.size,
            coverage = coverage,
            bonuses = earnedBonuses(coverage),
            bonusPoints = BONUS_POINTS,
            tileValues = LETTER_VALUES,
            superWordLength = g.superWord?.length,
            superWordFound = g.superWordFound,
        )
    }
}
