package app.selbefen.game

import app.selbefen.data.FoundWord

/**
 * The words found this round, in the order they were found - both the ordered
 * list and the set the duplicate check needs, kept side by side.
 */
class Finds {
    private val list = mutableListOf<FoundWord>()
    /**
     * Holds the same words as list; add and clear change both together.
     */
    private val words = HashSet<String>()

    val all: List<FoundWord> get() = list
    val size: Int get() = list.size

    operator fun contains(word: String): Boolean = word in words

    /** Records `find`, reporting whether it was new - a word already here is not stored twice. */
    fun add(find: FoundWord): Boolean {
        // The set is checked first, so a repeated word leaves the list unchanged.
        if (!words.add(find.word)) return false
        list.add(find)
        return true
    }

    fun clear() {
        list.clear()
        words.clear()
    }

    /** How many of the found words' paths cross each tile. */
    fun coverage(): List<Int> = tileCoverage(list.map { it.path })

    /** The bonuses the coverage has reached - the weakest tile sets each rung. */
    fun bonuses(): List<String> = earnedBonuses(coverage())

    /**
     * Counts word points only; bonus points are not included.
     */
    fun wordScore(): Int = list.sumOf { it.points }

    /** A word of 3+ letters, not found yet, that [pointsFor] scores. */
    private fun isNewWord(candidate: String, pointsFor: (String) -> Int?): Boolean =
        candidate.length >= MIN_WORD_LENGTH && candidate !in words && pointsFor(candidate) != null

    /**
     * Resolves one swipe into the outcome the UI renders: a new word, a repeat,
     * a swipe too short to count, or not a word. Records a `New` find itself.
     */
    fun swipe(
        board: List<String>,
        swipe: TracedSwipe,
        pointsFor: (String) -> Int?,
    ): SwipeOutcome {
        // The predicate accepts only a path spelling an unfound, scoring word of 3+ letters.
        val path = choosePath(swipe) { candidate -> isNewWord(wordFor(board, candidate), pointsFor) }
        val word = wordFor(board, path)
        // Length is checked first, so a repeated two-letter swipe reports TooShort, not Duplicate.
        if (word.length < MIN_WORD_LENGTH) return SwipeOutcome(word, FeedbackKind.TooShort, 0, path)
        if (word in words) return SwipeOutcome(word, FeedbackKind.Duplicate, 0, path)

        val points = pointsFor(word)
        return if (points != null) {
            val earned = bonuses()   // before this find lands, so the diff is *new* coverage
            add(FoundWord(word, points, path))
            // If one find reaches both rungs at once, only the last one, FULL_BOARD_TWICE, is
            // reported.
            SwipeOutcome(
                word, FeedbackKind.New, points, path,
                earned.toSet().let { before -> bonuses().filterNot(before::contains) }.lastOrNull(),
            )
        } else {
            SwipeOutcome(word, FeedbackKind.NotAWord, 0, path)
        }
    }
}
