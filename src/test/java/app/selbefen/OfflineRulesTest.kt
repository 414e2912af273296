/*
 * Unit-tests the solo game's rules without Android: OfflineGame's clock, OfflineViewModel's bests
 * and saved choices, mode keys and labels, word-list parsing, the board solver and board
 * generation. The view model is given an in-memory OfflineStore, an empty word list, a board
 * builder that always returns the fixed board below, a clock read from the mutable now field, and
 * a StandardTestDispatcher that is also installed as Dispatchers.Main. Queued coroutines only run
 * when a test calls runCurrent or advanceTimeBy on that scheduler, so each step that launches work
 * is followed by one of these.
 */
package app.selbefen

import app.selbefen.game.BoardOptions
import app.selbefen.game.GeneratedBoard
import app.selbefen.game.OfflineGame
import app.selbefen.game.OfflinePhase
import app.selbefen.game.OfflineStore
import app.selbefen.game.OfflineViewModel
import app.selbefen.game.Richness
import app.selbefen.game.TracedSwipe
import app.selbefen.game.bestKey
import app.selbefen.game.bestOf
import app.selbefen.game.generateSuperWordBoard
import app.selbefen.game.isPlayable
import app.selbefen.game.scoreWord
import app.selbefen.game.solve
import app.selbefen.game.superWordCandidates
import app.selbefen.game.timerLabel
import app.selbefen.game.WordList
import app.selbefen.game.wordFor
import app.selbefen.game.wordTiles
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules solo play rests on: its clock, its bests and choices, and the boards it builds. */
@OptIn(ExperimentalCoroutinesApi::class)
class OfflineRulesTest {
    /**
     * Coroutines queued here run only when the scheduler is advanced.
     */
    private val dispatcher = StandardTestDispatcher()
    /**
     * The clock the view model reads, in milliseconds; tests move it by hand, apart from the
     * scheduler's own time.
     */
    private var now = 0L

    /**
     * Coroutines started on Dispatchers.Main during a test then run on the test scheduler.
     */
    @Before
    fun mainDispatcher() = Dispatchers.setMain(dispatcher)

    /**
     * Restores the real Main dispatcher, so the next test starts clean.
     */
    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    /** Solo play's persistence, in memory. */
    private class MemoryStore : OfflineStore {
        val bests = HashMap<String, Int>()
        var timer: Int? = null
        var richness: String? = null
        var superWord: Boolean? = null
        var highScoring: Boolean? = null
        override suspend fun offlineBest(mode: String) = bests[mode]
        override suspend fun saveOfflineBest(mode: String, score: Int) { bests[mode] = score }
        override suspend fun offlineTimer() = timer
        override suspend fun saveOfflineTimer(seconds: Int) { timer = seconds }
        override suspend fun offlineRichness() = richness
        override suspend fun saveOfflineRichness(name: String) { richness = name }
        override suspend fun offlineSuperWord() = superWord
        override suspend fun saveOfflineSuperWord(enabled: Boolean) { superWord = enabled }
        override suspend fun offlineHighScoring() = highScoring
        override suspend fun saveOfflineHighScoring(enabled: Boolean) { highScoring = enabled }
    }

    private val letters = "catsxxxxxxxxxxxx".map { it.toString() }
    /**
     * Row 0 reads c, a, t, s and every other tile is x. The board lists "cat" on tiles 0, 1, 2 and
     * "cats" on tiles 0 to 3.
     */
    private val board = GeneratedBoard(letters, mapOf("cat" to listOf(0, 1, 2), "cats" to listOf(0, 1, 2, 3)))

    /**
     * runCurrent lets the loading of stored choices finish before a test reads state. The board
     * builder ignores both of its arguments and always returns the same board.
     */
    private fun viewModel(store: OfflineStore) =
        OfflineViewModel({ WordList.of(emptyList()) }, store, { _, _ -> board }, { now }, dispatcher)
            .also { dispatcher.scheduler.runCurrent() }

    /** Plays one game: the swipes given, then Finish. */
    private fun OfflineViewModel.play(vararg swipes: List<Int>) {
        // runCurrent after startGame lets the game be built before the swipes. runCurrent after
        // finish lets the score be compared with the stored best and saved.
        startGame()
        dispatcher.scheduler.runCurrent()
        swipes.forEach { onSwipe(TracedSwipe(it)) }
        finish()
        dispatcher.scheduler.runCurrent()
    }

    @Test
    fun theSoloClockCountsOnlyPlayedTime() {
        // A 60-second game started at 0. The 30 000 ms between the pause at 10 000 and the resume
        // at 40 000 are not counted, so time runs out at 60 000 + 30 000 = 90 000.
        val timed = OfflineGame(1, board, 60, startedAt = 0)
        assertEquals(50_000, timed.millisLeft(10_000))
        timed.pause(10_000)
        assertEquals(50_000, timed.millisLeft(40_000))
        timed.resume(40_000)
        timed.resume(45_000) // already running: no time lost
        assertFalse(timed.isTimeUp(89_999))
        assertTrue(timed.isTimeUp(90_000))
        // A limit of 0 seconds means no limit: millisLeft is Long.MAX_VALUE and time is never up.
        val untimed = OfflineGame(2, board, 0, startedAt = 0)
        assertEquals(Long.MAX_VALUE, untimed.millisLeft(1_000_000))
        assertFalse(untimed.isTimeUp(1_000_000))
    }

    @Test
    fun aBestIsSavedOnlyWhenBeaten() {
        val store = MemoryStore()
        val vm = viewModel(store)
        // 120 seconds with default options is the key the view model uses, since 120 is its
        // default timer.
        val key = bestKey(120, BoardOptions())
        // A game with no swipes scores zero and leaves the store empty.
        vm.play()
        assertFalse(vm.state.value.newBest) // a zero score is never saved
        assertNull(store.bests[key])
        vm.play(listOf(0, 1, 2))
        // The first "cat" game saves scoreWord("cat") and marks a new best.
        assertEquals(scoreWord("cat"), store.bests[key])
        assertTrue(vm.state.value.newBest)
        vm.play(listOf(0, 1, 2))
        assertFalse(vm.state.value.newBest) // a tie is no new best
        // "cats" then "cat" add up to more than the stored best, so the sum replaces it.
        vm.play(listOf(0, 1, 2, 3), listOf(0, 1, 2))
        assertEquals(scoreWord("cat") + scoreWord("cats"), store.bests[key])
        assertEquals(store.bests[key], vm.state.value.best)
    }

    @Test
    fun choicesAreRestoredAndTheirBestShown() {
        val store = MemoryStore().apply {
            timer = 300; richness = "Rich"; superWord = true; highScoring = true
            // A best stored under the key for the same stored options, so the view model shows 77
            // once it has loaded.
            bests[bestKey(300, BoardOptions(true, Richness.Rich, true))] = 77
        }
        val s = viewModel(store).state.value
        assertEquals(listOf<Any?>(300, Richness.Rich, true, true, 77), listOf(s.timerSeconds, s.richness, s.superWord, s.highScoring, s.best))
        // A stored value that is no longer offered falls back to the default.
        val fallback = viewModel(MemoryStore().apply { timer = 45; richness = "Huge" }).state.value
        // 45 seconds and "Huge" are not offered, so the view model uses 120 and Normal.
        assertEquals(120 to Richness.Normal, fallback.timerSeconds to fallback.richness)
        val vm = viewModel(store)
        // Choosing 60 saves it, and no best is shown because nothing is stored under the 60-second
        // key for these options.
        vm.chooseTimer(60)
        dispatcher.scheduler.runCurrent()
        assertEquals(60, store.timer)
        assertNull(vm.state.value.best)
    }

    @Test
    fun theClockStopsWhileTheScreenIsStopped() {
        val vm = viewModel(MemoryStore())
        vm.chooseTimer(60)
        vm.startGame()
        dispatcher.scheduler.runCurrent()
        // Stopping the screen pauses the game, so the 50 000 ms that pass while it is stopped are
        // not counted.
        vm.onScreenStop()
        assertTrue(vm.state.value.paused)
        now += 50_000
        vm.onScreenStart()
        vm.resume()
        now += 30_000
        // The scheduler is advanced 300 ms so that queued updates run; the game's clock still
        // comes from now. Of the 60 seconds, 30 000 ms of play leave 30 s.
        dispatcher.scheduler.advanceTimeBy(300)
        assertEquals(OfflinePhase.Playing, vm.state.value.phase)
        assertEquals(30, vm.state.value.game.secondsLeft)
        now += 30_000
        // Another 30 000 ms use up the minute, so the phase moves on to Results.
        dispatcher.scheduler.advanceTimeBy(300)
        assertEquals(OfflinePhase.Results, vm.state.value.phase) // time up
    }

    @Test
    fun modesHaveTheirOwnKeysAndLabels() {
        // Default options give the bare seconds; with all options on, "super", the richness and
        // "high" are joined to it with underscores.
        assertEquals("90", bestKey(90, BoardOptions()))
        assertEquals("super_90_rich_high", bestKey(90, BoardOptions(true, Richness.Rich, true)))
        // 180 s is shown in minutes, 90 s in seconds, and 0 as no limit.
        assertEquals(listOf("3 min", "90 s", "No limit"), listOf(timerLabel(180), timerLabel(90), timerLabel(0)))
        val points = mapOf("ab" to 5, "abc" to 5, "abd" to 5, "z" to 1)
        // "ab", "abc" and "abd" tie on 5 points, and the test expects "abc". An empty list gives
        // null.
        assertEquals("abc", bestOf(points.keys.toList()) { points.getValue(it) })
        assertNull(bestOf(emptyList()) { 0 })
    }

    @Test
    fun aWordListIsSortedOnceAndSearchable() {
        // A list that is already sorted keeps its entries as given, capital letter included.
        val kept = WordList.parse("Apple\nbanana\ncherry\n")
        assertTrue("Apple" in kept) // already sorted: kept as given
        // Five lines, one of them blank and one a repeat of "pear", leave three words, trimmed and
        // in lower case.
        val sorted = WordList.parse("pear\n Apple \npear\n\nfig")
        assertEquals(3, sorted.size)
        assertTrue("apple" in sorted && "fig" in sorted && "pear" in sorted)
    }

    @Test
    fun solveFindsEveryWordAndTheTilesItUses() {
        // "act" would need tiles 0 and 2 side by side; "at" is too short.
        val words = WordList.of(listOf("cat", "cats", "act", "at", "tax", "dog"))
        val solution = solve(letters, words)
        // "dog" is not on the board, and "tax" runs t (2), a (1), then an x below the a.
        assertEquals(setOf("cat", "cats", "tax"), solution.words.keys)
        assertEquals("cats", wordFor(letters, solution.words.getValue("cats")))
        // Counts of words through each tile: c is in cat and cats (2), a and t are in cat, cats
        // and tax (3), s is only in cats (1), and one x is used by tax (1).
        assertEquals(listOf(2, 3, 3, 1, 1), solution.wordsThroughTile.take(5))
        // Tile 7 sits below the t, which is not next to the a, so no word passes through it.
        assertEquals(0, solution.wordsThroughTile[7])
    }

    @Test
    fun playableBoardsAndSuperWordBoards() {
        // Five different vowels among the sixteen tiles make a playable board.
        assertTrue(isPlayable("aeiouxxyyzzbbccd".map { it.toString() }))
        assertFalse(isPlayable("aeixxyyzzbbccddf".map { it.toString() })) // three vowels
        assertFalse(isPlayable("aaaaeiouxyzbbcdf".map { it.toString() })) // four of one vowel
        val candidates = superWordCandidates(WORDS)
        // Every candidate is at least 12 letters long and has no "q" tile, where letters are
        // counted by wordTiles.
        assertTrue(candidates.all { it.length >= 12 && "q" !in wordTiles(it) })
        // The seeded Random makes the board repeatable, and only the first 200 candidates are
        // searched.
        val made = generateSuperWordBoard(WORDS, Random(7), candidates.take(200))
        val word = made.superWord!!
        // The path stored for the super word must spell it on the generated board, and the board
        // must still be playable.
        assertEquals(word, wordFor(made.board, made.words.getValue(word)))
        assertTrue(isPlayable(made.board))
    }
}
