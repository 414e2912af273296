package app.selbefen.game

/**
 * A board's solution: every valid word with its tile path, plus a per-tile count of
 * the words running through each tile.
 */
data class Solution(
    val words: Map<String, List<Int>>,
    val wordsThroughTile: List<Int>,
)
