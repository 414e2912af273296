package app.selbefen.game

import app.selbefen.data.ResultPlayer
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults

/**
 * Derived stats of one round: points per word, average word length, share of the board
 * found, and a per-length profile. Computed from the round results already on hand.
 */
data class RoundStats(
    val pointsPerWord: Double,
    val averageLength: Double,
    val sharePercent: Int,
    /** My best find, with its points. */
    val best: Pair<String, Int>?,
    /** My longest word, ties broken by points. */
    val longest: String?,
    /** What existed per length vs what I found - the length profile at a glance. */
    val byLength: List<LengthBucket>,
) {
    companion object {
        private val LENGTHS = 3..8

        fun of(results: RoundResults, me: ResultPlayer, myId: Long): RoundStats {
            val mine = results.words.filter { myId in it.foundBy }
            val myCount = mine.size
            // If a word appears twice, the later entry's points win.
            val pointsEarned = mine.associate { it.word to it.points }

            // Board profile: every word, whether I found it or not.
            val boardBuckets = results.words.groupingBy { bucketOf(it.word) }.eachCount()
            val myBuckets = mine.groupingBy { bucketOf(it.word) }.eachCount()

            // Finding nothing yields 0.0 rather than NaN.
            val ppw = if (myCount == 0) 0.0 else mine.sumOf { it.points }.toDouble() / myCount
            val avg = if (myCount == 0) 0.0 else mine.sumOf { it.word.length }.toDouble() / myCount
            // Integer division truncates: 7 of 30 words gives 23, not 23.3. A board with no words
            // reports 0 instead of dividing by zero.
            val share = if (results.totalWords == 0) 0 else myCount * 100 / results.totalWords

            // Server-reported best wins when present; otherwise pick it from my own list.
            val best = me.bestWord ?: mine.map { it.word }.let { words -> bestOf(words) { pointsEarned.getValue(it) } }

            // A server-reported best word may not be in my found list, so its points then fall
            // back to me.bestPoints.
            val bestPair = best?.let { it to (pointsEarned[it] ?: me.bestPoints) }

            val longest = mine.maxWithOrNull(compareBy({ it.word.length }, { it.points }))?.word

            val byLength = LENGTHS.map { len ->
                LengthBucket(
                    label = if (len == LENGTHS.last) "$len+ letters" else "$len letters",
                    onBoard = boardBuckets[len] ?: 0,
                    found = myBuckets[len] ?: 0,
                )
            }

            return RoundStats(
                pointsPerWord = ppw,
                averageLength = avg,
                sharePercent = share,
                best = bestPair,
                longest = longest,
                byLength = byLength,
            )
        }

        /**
         * Words shorter than 3 letters count as 3, and anything past 8 joins the last bucket, so a
         * 10-letter word lands in "8+ letters".
         */
        private fun bucketOf(word: String): Int =
            word.length.coerceIn(LENGTHS.first, LENGTHS.last)
    }
}
