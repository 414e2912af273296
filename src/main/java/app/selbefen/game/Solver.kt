package app.selbefen.game

/** Shortest word the solver counts. */
const val MIN_WORD_LENGTH = 3

/** Precomputed neighbor indices for each of the 16 cells (0..15). */
internal val NEIGHBORS: List<List<Int>> = List(16) { i ->
    (0 until 16).filter { j -> isAdjacent(i, j) }
}

/**
 * Finds every word of [dictionary] that can be traced on [board] without reusing
 * a cell, by a depth-first search from every starting cell.
 *
 * [dictionary] is sorted, so each prefix narrows the search to a contiguous
 * range of words.
 *
 * Returns the first path found for each word, and for each cell the number of
 * distinct words passing through it.
 */
internal fun solve(board: List<String>, dictionary: WordList): Solution {
    val bestPaths = mutableMapOf<String, List<Int>>()
    // Sets, so a word traced along several paths counts once per cell.
    val usedIn = List(board.size) { HashSet<String>() }

    val path = IntArray(board.size)
    var len = 0

    fun visit(index: Int, prefix: String, visited: Int, lo: Int, hi: Int) {
        val word = prefix + board[index]
        val p = dictionary.lowerBound(word, lo, hi)

        // No word starts with this prefix at all.
        if (p >= hi || !dictionary[p].startsWith(word)) return

        // The range of words that still match `word` as a prefix ends just before `next`.
        val next = dictionary.lowerBound(word + "{", p, hi) // "{" sorts just after 'z'
        path[len++] = index

        // lowerBound gives the first entry not below word, so equality means word itself is
        // listed.
        if (word.length >= MIN_WORD_LENGTH && dictionary[p] == word) {
            // This is a valid word. Keep the first path found for it,
            // and mark every cell it passes through.
            if (word !in bestPaths) bestPaths[word] = path.copyOf(len).asList()
            for (k in 0 until len) usedIn[path[k]].add(word)
        }

        for (adj in NEIGHBORS[index]) {
            val bit = 1 shl adj
            // visited is a bitmask with bit i set for cell i; an Int has room for all 16 cells.
            if (visited and bit == 0) {
                // Children search only [p, next), the words that still start with word.
                visit(adj, word, visited or bit, p, next)
            }
        }
        // Pops this cell off the shared path before returning, so sibling branches reuse the same
        // array.
        len--
    }

    for (start in board.indices) {
        visit(start, "", 1 shl start, 0, dictionary.size)
    }

    return Solution(
        words = bestPaths,
        wordsThroughTile = usedIn.map { it.size },
    )
}
