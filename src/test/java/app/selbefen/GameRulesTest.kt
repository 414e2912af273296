package app.selbefen

import app.selbefen.data.FoundWord
import app.selbefen.data.ResultPlayer
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults
import app.selbefen.game.BONUS_POINTS
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.FULL_BOARD_TWICE
import app.selbefen.game.FeedbackKind
import app.selbefen.game.Finds
import app.selbefen.game.LengthBucket
import app.selbefen.game.RoundStats
import app.selbefen.game.Selection
import app.selbefen.game.ServerClock
import app.selbefen.game.SwipeTracker
import app.selbefen.game.TracedSwipe
import app.selbefen.game.choosePath
import app.selbefen.game.earnedBonuses
import app.selbefen.game.scoreWord
import app.selbefen.game.tileCoverage
import app.selbefen.game.traceThrough
import app.selbefen.game.wordTiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules online play rests on: scoring, swipes, coverage, traces, round stats and the clock. */
class GameRulesTest {
    @Test
    fun wordsScoreTheirTilesTimesTheLengthMultiplier() {
        assertEquals(listOf("qu", "e", "s", "t"), wordTiles("quest"))
        assertEquals(listOf("q", "a", "t"), wordTiles("qat"))
        assertEquals(17, scoreWord("quest")) // (8 + 1 + 1 + 1) x 1.5, rounded half up
        assertEquals(4, scoreWord("cat"))
        assertEquals(8, scoreWord("tears")) // 5 x 1.5 = 7.5
        assertEquals(12, scoreWord("strain")) // 6 x 2
        assertEquals(2, scoreWord("qat")) // a lone q has no value
    }

    @Test
    fun coverageCountsPathsPerTileAndEachRungNeedsTheWeakestTile() {
        assertEquals(listOf(1, 2, 0, 0), tileCoverage(listOf(listOf(0, 1), listOf(1, 99)), tiles = 4))
        assertEquals(listOf(FULL_BOARD), earnedBonuses(List(16) { if (it == 3) 1 else 2 }))
        assertEquals(listOf(FULL_BOARD, FULL_BOARD_TWICE), earnedBonuses(List(16) { 2 }))
        assertEquals(emptyList<String>(), earnedBonuses(List(16) { if (it == 0) 0 else 5 }))
        assertEquals(emptyList<String>(), earnedBonuses(emptyList()))
    }

    private val letters = "abcdefghijklmnop".map { it.toString() }

    @Test
    fun aSwipeIsNewAlreadyFoundTooShortOrNotAWord() {
        val finds = Finds()
        val points = mapOf("abc" to 5, "efg" to 6)
        fun swipe(vararg path: Int) = finds.swipe(letters, TracedSwipe(path.toList())) { points[it] }
        assertEquals(FeedbackKind.TooShort, swipe(0, 1).kind)
        val first = swipe(0, 1, 2)
        assertEquals(FeedbackKind.New to 5, first.kind to first.points)
        assertEquals(FeedbackKind.Duplicate, swipe(0, 1, 2).kind)
        assertEquals(FeedbackKind.NotAWord, swipe(4, 5, 9).kind)
        assertEquals(listOf(FoundWord("abc", 5, listOf(0, 1, 2))), finds.all)
        assertEquals(5, finds.wordScore())
    }

    @Test
    fun theFindThatCoversTheLastTileEarnsTheBonus() {
        val finds = Finds()
        finds.add(FoundWord("xyz", 1, (0..12).toList()))
        val outcome = finds.swipe(letters, TracedSwipe(listOf(13, 14, 15))) { 3 }
        assertEquals(FULL_BOARD, outcome.newBonus)
        val feedback = outcome.feedback(7, BONUS_POINTS)
        assertEquals(FULL_BOARD to 25, feedback.bonus to feedback.bonusPoints)
        // The rung already reached is not reported again.
        assertNull(finds.swipe(letters, TracedSwipe(listOf(0, 1, 2))) { 3 }.newBonus)
    }

    @Test
    fun aSelectionGrowsOverNeighboursAndStepsBack() {
        val s = Selection().extend(0).extend(5)
        assertEquals(listOf(0, 5), s.path)
        assertEquals(s, s.extend(5))
        assertEquals(s, s.extend(7)) // not a neighbour
        assertEquals(listOf(0, 5, 4), s.extend(4).path)
        assertEquals(listOf(0, 5, 4), s.extend(4).extend(0).path) // no tile twice
        assertEquals(listOf(0), s.extend(0).path) // back onto the previous tile
    }

    @Test
    fun traceThroughFindsAPathOverTheTappedTile() {
        val board = listOf("t", "e", "n", "x", "x", "e", "x", "x", "qu", "i", "t", "x", "x", "x", "x", "x")
        // "ten" can be spelled 0-1-2 or 0-5-2; only the second passes tile 5.
        assertEquals(listOf(0, 1, 2), traceThrough(board, "ten", 1))
        assertEquals(listOf(0, 5, 2), traceThrough(board, "ten", 5))
        assertEquals(listOf(8, 9, 10), traceThrough(board, "quit", 9))
        assertNull(traceThrough(board, "ten", 15))
        assertNull(traceThrough(board, "tent", 0))
    }

    @Test
    fun aSwipeBridgesASkippedTileAndOffersTheNearMisses() {
        // A 400 px board: the finger runs from tile 0 down to the edge of tile 5 and up to tile 2,
        // never close enough to tile 1's centre to enter it.
        val tracker = SwipeTracker(400f)
        tracker.start(50f, 50f)
        tracker.moveTo(150f, 100f)
        tracker.moveTo(250f, 50f)
        val swipe = tracker.finish()
        assertEquals(listOf(0, 1, 2), swipe.path)
        assertEquals(listOf(listOf(0, 5, 1, 2)), swipe.alternatives)
        assertEquals(listOf(0, 1, 2), choosePath(swipe) { true })
        assertEquals(listOf(0, 5, 1, 2), choosePath(swipe) { it.size == 4 })
        assertEquals(listOf(0, 1, 2), choosePath(swipe) { false })
    }

    @Test
    fun roundStatsComeFromMyWordsAndTheBoard() {
        val me = 7L
        val results = RoundResults(
            roundId = 1, board = letters, playEndsAt = 0.0, resultsEndsAt = 0.0, totalWords = 4, totalPoints = 0,
            words = listOf(
                ResultWord("cat", 4, emptyList(), listOf(me)),
                ResultWord("tea", 3, emptyList(), listOf(me, 8)),
                ResultWord("cats", 7, emptyList(), listOf(8)),
                ResultWord("catastrophe", 40, emptyList(), emptyList()),
            ),
            players = emptyList(),
        )
        val mine = ResultPlayer(playerId = me, name = "Me", score = 7, wordCount = 2)
        val stats = RoundStats.of(results, mine, me)
        assertEquals(3.5, stats.pointsPerWord, 0.0)
        assertEquals(3.0, stats.averageLength, 0.0)
        assertEquals(50, stats.sharePercent)
        assertEquals("cat" to 4, stats.best)
        assertEquals("cat", stats.longest) // ties on length go to points
        assertEquals(LengthBucket("3 letters", 2, 2), stats.byLength.first())
        assertEquals(LengthBucket("8+ letters", 1, 0), stats.byLength.last())
        // A best word the server names wins, with its points from my list or the server's.
        assertEquals("cats" to 9, RoundStats.of(results, mine.copy(bestWord = "cats", bestPoints = 9), me).best)
        val nothing = RoundStats.of(results.copy(words = emptyList(), totalWords = 0), mine, me)
        assertEquals(listOf(0.0, 0.0), listOf(nothing.pointsPerWord, nothing.averageLength))
        assertEquals(0, nothing.sharePercent)
    }

    @Test
    fun theServerClockKeepsTheFastestExchanges() {
        var elapsed = 10_000L
        val clock = ServerClock { elapsed }
        clock.record(500.0, sentAtMillis = 9_980, receivedAtMillis = 10_020) // 40 ms round trip
        assertEquals(500.0, clock.now(), 1e-9)
        elapsed = 12_000
        assertEquals(502.0, clock.now(), 1e-9)
        clock.record(900.0, sentAtMillis = 11_800, receivedAtMillis = 12_000) // 200 ms: too slow
        assertEquals(502.0, clock.now(), 1e-9)
        clock.record(600.0, sentAtMillis = 11_900, receivedAtMillis = 12_000) // 100 ms: kept
        assertEquals(600.05, clock.now(), 1e-9)
    }
}
