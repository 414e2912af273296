package app.selbefen.game

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

const val BOARD_SIZE = 4 // 4x4

/** Whether two tiles touch - including diagonally; a tile never touches itself. */
fun isAdjacent(a: Int, b: Int, size: Int = BOARD_SIZE): Boolean {
    if (a == b) return false
    // With size 4, tile 6 sits at row 1, column 2, and tile 9 at row 2, column 1, so those two
    // touch diagonally.
    val (ra, ca) = a / size to a % size
    val (rb, cb) = b / size to b % size
    return abs(ra - rb) <= 1 && abs(ca - cb) <= 1
}

/**
 * A "qu" tile spells two letters, so a word's length can exceed its path's length.
 */
fun tileLabel(tile: String): String = if (tile == "qu") "Qu" else tile.uppercase()

fun wordFor(board: List<String>, path: List<Int>): String =
    path.joinToString("") { board[it] }

/**
 * Which tile, if any, is the tap landing at board-local (x, y)?
 *
 * Judged by distance from the tile's *center*, not a perfect square: the point
 * only counts when it lies within [radiusFraction] of a cell's width from the
 * center of the cell it falls in.
 */
fun hitTile(
    x: Float,
    y: Float,
    boardPx: Float,
    radiusFraction: Float = 0.36f,
    size: Int = BOARD_SIZE,
): Int? {
    if (x < 0f || y < 0f || x >= boardPx || y >= boardPx) return null
    val cell = boardPx / size
    // Clamping keeps a point just inside the far edge from giving column or row 4 on a 4-wide
    // board.
    val col = (x / cell).toInt().coerceIn(0, size - 1)
    val row = (y / cell).toInt().coerceIn(0, size - 1)
    val dx = x - (col + 0.5f) * cell
    val dy = y - (row + 0.5f) * cell
    // Example: boardPx 400 gives cell 100 and r 36; (150,150) hits tile 5, while (190,150) is 40
    // from center and returns null.
    val r = cell * radiusFraction
    return if (dx * dx + dy * dy <= r * r) row * size + col else null
}

/** Points after [x0,y0] up to and including [x1,y1], one per ~step, so a slow drag crossing a tile still registers it. */
fun pointsBetween(x0: Float, y0: Float, x1: Float, y1: Float, step: Float): List<Pair<Float, Float>> {
    val dx = x1 - x0
    val dy = y1 - y0
    // At least one step, so a zero-length move still yields the end point.
    val steps = max(1, ceil(hypot(dx, dy) / step).toInt())
    return (1..steps).map { i ->
        val f = i.toFloat() / steps
        (x0 + dx * f) to (y0 + dy * f)
    }
}

/**
 * Which adjacent path spells [word] and passes through the tile at index [tile]?
 * A depth-first search where no tile repeats; null if there is no such path.
 */
fun traceThrough(board: List<String>, word: String, tile: Int): List<Int>? {
    val path = ArrayList<Int>()

    fun tryFrom(at: Int, offset: Int): List<Int>? {
        val piece = board[at]
        // Pieces can be several letters, so the offset moves by the piece's length.
        if (!word.startsWith(piece, offset)) return null
        path.add(at)
        val next = offset + piece.length
        val result = if (next == word.length) {
            // A full spelling that misses the tile is rejected so the search goes on to other
            // paths.
            if (tile in path) path.toList() else null
        } else {
            (0 until board.size).firstNotNullOfOrNull { candidate ->
                if (candidate in path || !isAdjacent(at, candidate)) null
                else tryFrom(candidate, next)
            }
        }
        if (result != null) return result
        // Undoing this step keeps the shared path equal to the current prefix.
        path.removeAt(path.size - 1)
        return null
    }

    return (0 until board.size).firstNotNullOfOrNull { start -> tryFrom(start, 0) }
}
