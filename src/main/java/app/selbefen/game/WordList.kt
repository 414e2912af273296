/*
 * Keeps words in a strictly ascending array so that membership and lowerBound can use binary
 * search, with get for walking the range found. parse keeps trimmed, nonblank lines as given when
 * they are already strictly ascending; otherwise it passes them to of, which also lowercases,
 * dedups and sorts. load parses the bundled asset.
 */
package app.selbefen.game

import android.content.Context

class WordList private constructor(private val words: Array<String>) {
    operator fun contains(word: String): Boolean = words.binarySearch(word) >= 0

    val size: Int get() = words.size

    internal operator fun get(index: Int): String = words[index]

    // First index in [from, to) whose word is not before `key`.
    internal fun lowerBound(key: String, from: Int = 0, to: Int = words.size): Int {
        var lo = from
        var hi = to
        while (lo < hi) {
            // ushr halves the sum correctly even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (words[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    companion object {
        const val ASSET = "words.txt"

        fun parse(text: String): WordList {
            val words = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
            // Because the comparison is strict, duplicate lines also fail the check and send the
            // list through of.
            val sorted = words.indices.all { index -> index == 0 || words[index - 1] < words[index] }
            return if (sorted) WordList(words) else of(words.toList())
        }

        fun of(words: Iterable<String>): WordList =
            WordList(
                words.map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .sorted()
                    .toTypedArray(),
            )

        fun load(context: Context): WordList =
            context.assets.open(ASSET).bufferedReader().use { parse(it.readText()) }
    }
}
