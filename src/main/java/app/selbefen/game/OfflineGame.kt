package app.selbefen.game

import app.selbefen.data.FoundWord
import app.selbefen.data.ResultPlayer
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults

/**
 * The solo offline round. Carries its own clock ([playedMillis]) so pausing
 * and resuming is possible: the round ends when the chosen time of *actual
 * play* elapses.
 */
class OfflineGame(
    /** Number of this round. */
    val number: Long,
    val generated: GeneratedBoard,
    val timerSeconds: Int,
    startedAt: Long,
) {
    val board: List<String> get() = generated.board
    val superWord: String? get() = generated.superWord

    /**
     * Scored once per generated word; results rows and the best word read points from here.
     */
    val points: Map<String, Int> = generated.words.keys.associateWith { scoreWord(it) }
    val finds = Finds()

    /** Milliseconds of play already behind us, summed over resumes. */
    private var playedBefore = 0L

    /** Wall-clock instant this stretch of play began; null while paused. */
    private var runningSince: Long? = startedAt

    val paused get() = runningSince == null
    val timed get() = timerSeconds > 0

    /** Total milliseconds of play so far. */
    fun playedMillis(now: Long): Long =
        playedBefore + (runningSince?.let { now - it } ?: 0L)

    /** Milliseconds left on the clock, or `Long.MAX_VALUE` when untimed. */
    fun millisLeft(now: Long): Long =
        if (timed) maxOf(0L, timerSeconds * 1000L - playedMillis(now)) else Long.MAX_VALUE

    fun isTimeUp(now: Long) = timed && millisLeft(now) <= 0L

    fun pause(now: Long) {
        // Folds the current stretch into playedBefore; pausing again while paused adds nothing.
        runningSince?.let { playedBefore += now - it }
        runningSince = null
    }

    fun resume(now: Long) {
        // Resuming while running keeps the existing start, so no played time is lost.
        if (runningSince == null) runningSince = now
    }

    fun swipe(swipe: TracedSwipe): SwipeOutcome = finds.swipe(board, swipe) { points[it] }

    val superWordFound: Boolean get() = superWord?.let { it in finds } == true

    fun bonusPoints(): Int = finds.bonuses().sumOf { BONUS_POINTS[it] ?: 0 }
    fun score(): Int = finds.wordScore() + bonusPoints()

    /**
     * Results in the same shape online play produces, with this device's
     * player as the only player.
     */
    fun results(): RoundResults {
        val rows = generated.words.map { (word, path) ->
            ResultWord(
                word = word,
                points = points.getValue(word),
                path = path,
                foundBy = if (word in finds) listOf(SOLO_PLAYER_ID) else emptyList(),
            )
        }.sortedWith(compareBy({ -it.points }, { it.word }))
        val player = ResultPlayer(
            playerId = SOLO_PLAYER_ID,
            name = "You",
            score = score(),
            wordScore = finds.wordScore(),
            bonusPoints = bonusPoints(),
            bonuses = finds.bonuses(),
            wordCount = finds.size,
            words = finds.all.map { it.word },
            bestWord = bestOf(finds.all.map { it.word }) { points.getValue(it) },
            bestPoints = finds.all.maxOfOrNull { points.getValue(it.word) } ?: 0,
        )
        return RoundResults(
            roundId = number,
            board = board,
            playEndsAt = 0.0,
            resultsEndsAt = 0.0,
            totalWords = rows.size,
            totalPoints = rows.sumOf { it.points },
            words = rows,
            players = listOf(player),
            superWord = superWord,
        )
    }
}

/** Timer choices, in seconds; 0 means no time limit. */
val OFFLINE_TIMERS = listOf(60, 120, 180, 300, 600, 0)

/**
 * One of the OFFLINE_TIMERS choices.
 */
const val DEFAULT_OFFLINE_TIMER = 120

/** The pseudo player id the solo player's results carry. */
const val SOLO_PLAYER_ID = -1L

/**
 * E.g. 180 gives "3 min", 90 gives "90 s".
 */
fun timerLabel(seconds: Int): String =
    if (seconds == 0) "No limit"
    else if (seconds % 60 == 0) "${seconds / 60} min"
    else "$seconds s"

/** The highest-scoring (then longest, then alphabetically first) of a set of words, or null when empty. */
fun bestOf(words: List<String>, pointsOf: (String) -> Int): String? =
    words.maxWithOrNull(compareBy<String>(pointsOf, { it.length }).thenByDescending { it })
