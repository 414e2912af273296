package app.selbefen.game

/**
 * Pairs a board with the tile path of each word; superWord stays null when none exists.
 */
data class GeneratedBoard(
    val board: List<String>,
    /** word -> tile indices. */
    val words: Map<String, List<Int>>,
    /** The super word, if any. */
    val superWord: String? = null,
)
