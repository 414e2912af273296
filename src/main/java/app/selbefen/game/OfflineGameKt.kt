@file:JvmName("OfflineGameKt")

package app.selbefen.game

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
