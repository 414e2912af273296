package app.selbefen.game

/**
 * The bonus kinds earned by covering every tile of the board with this
 * round's words.
 */
const val FULL_BOARD = "full_board"
const val FULL_BOARD_TWICE = "full_board_twice"

/**
 * How many of the given word-paths cross each tile. Out-of-range indexes are
 * ignored.
 */
fun tileCoverage(paths: Iterable<List<Int>>, tiles: Int = BOARD_SIZE * BOARD_SIZE): List<Int> {
    val coverage = IntArray(tiles)
    for (path in paths) {
        for (tile in path) {
            // Tile indexes outside the board are dropped, not counted.
            if (tile in coverage.indices) coverage[tile]++
        }
    }
    return coverage.toList()
}

/** The bonuses the coverage has reached - the weakest tile sets each rung. */
fun earnedBonuses(coverage: List<Int>): List<String> {
    // With no tiles there is no weakest tile, so the result is 0 and no bonus. For coverage
    // [3,1,2,...], only FULL_BOARD is reached.
    val weakest = coverage.minOrNull() ?: 0
    return buildList {
        if (weakest >= 1) add(FULL_BOARD)
        if (weakest >= 2) add(FULL_BOARD_TWICE)
    }
}

/** The screen wording for one bonus kind; unknown kinds come back as they are. */
fun bonusLabel(kind: String): String = when (kind) {
    FULL_BOARD -> "Full board"
    FULL_BOARD_TWICE -> "Full board ×2"
    else -> kind
}
