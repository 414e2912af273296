package app.selbefen.game

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Traces a swipe over a size by size board into tile indices (row * size + column). All radii are
 * in tile widths, measured from tile centres.
 */
class SwipeTracker(
    boardPx: Float,
    private val size: Int = BOARD_SIZE,
    private val enterRadius: Float = 0.42f,
    private val backtrackRadius: Float = 0.30f,
    private val nearMissRadius: Float = 0.62f,
    private val clipRadius: Float = 0.30f,
) {
    private val cell = boardPx / size
    private val tileCount = size * size

    // Closest distance (in tiles) the finger came to each tile's centre, and the path length at that
    // moment, i.e. the slot where the tile would be inserted into the path.
    private val closest = FloatArray(tileCount) { Float.MAX_VALUE }
    private val passedAt = IntArray(tileCount) { -1 }
    private var lastX = 0f
    private var lastY = 0f
    private val trail = ArrayList<Pair<Float, Float>>()
    var path: List<Int> = emptyList()
        private set

    fun start(x: Float, y: Float) {
        path = listOf(tileAt(x, y))
        lastX = x
        lastY = y
        trail.clear()
        trail.add(x to y)
        observe(x, y)
    }

    fun moveTo(x: Float, y: Float): Boolean {
        if (path.isEmpty()) {
            start(x, y)
            return true
        }
        // Each move is walked in sub-steps of a sixth of a tile, so a fast swipe is less likely to
        // jump past a tile. For example, a 480 px board with size 4 has 120 px tiles, so each
        // sub-step is 20 px.
        val step = cell / 6f
        var grew = false
        for ((sx, sy) in pointsBetween(lastX, lastY, x, y, step)) if (step(sx, sy)) grew = true
        lastX = x
        lastY = y
        return grew
    }

    fun finish(): TracedSwipe = TracedSwipe(path, alternatives())

    private fun step(x: Float, y: Float): Boolean {
        trail.add(x to y)
        observe(x, y)
        val tile = tileAt(x, y)
        val dist = distanceTo(x, y, tile)
        if (dist > enterRadius) return false

        val last = path.last()
        if (tile == last) return false

        // Moving back into the previous tile undoes the last step. The tighter backtrackRadius
        // makes an undo harder to trigger than an entry.
        if (path.size >= 2 && tile == path[path.size - 2]) {
            if (dist > backtrackRadius) return false
            path = path.dropLast(1)
            restartTrail(x, y)
            return true
        }

        // Any other tile already in the path is refused, so the path never repeats a tile.
        if (tile in path) return false

        if (isAdjacent(last, tile, size)) {
            path = path + tile
        } else {
            val over = bridgeTile(last, tile) ?: return false
            path = path + over + tile
        }
        restartTrail(x, y)
        return true
    }

    // A tile two steps away may be reached through an unused tile adjacent to both ends, provided the
    // finger's trail since the last accepted tile actually passed near it.
    private fun bridgeTile(last: Int, tile: Int): Int? {
        // Only tiles at Chebyshev distance 2 can be bridged. On a 4x4 board, tile 0 can bridge to
        // 2, 8, 9 or 10.
        if (max(abs(last / size - tile / size), abs(last % size - tile % size)) != 2) return null
        return (0 until tileCount)
            .filter { it !in path && isAdjacent(last, it, size) && isAdjacent(it, tile, size) }
            .map { it to trailDistance(it) }
            .filter { it.second <= BRIDGE_RADIUS }
            .minByOrNull { it.second }
            ?.first
    }

    private fun alternatives(): List<List<Int>> {
        if (path.size < 2) return emptyList()
        val alts = LinkedHashSet<List<Int>>()

        // Reinsertion: tiles the finger came near but never entered, inserted where they were passed,
        // nearest first.
        (0 until tileCount)
            .filter { it !in path && closest[it] <= nearMissRadius }
            .sortedBy { closest[it] }
            .forEach { tile ->
                val slot = passedAt[tile]
                // A slot can exceed the current path size after a backtrack. Tiles never observed
                // keep a slot of -1. Both cases are skipped.
                if (slot in 1..path.size) {
                    val p = path.toMutableList().apply { add(slot, tile) }
                    if (isTraceable(p)) alts += p
                }
            }

        // Clipped corner: drop path tiles the finger only grazed, farthest first.
        (1 until path.size)
            .filter { closest[path[it]] >= clipRadius }
            .sortedByDescending { closest[path[it]] }
            .forEach { index ->
                val p = path.toMutableList().apply { removeAt(index) }
                if (isTraceable(p)) alts += p
            }

        // The set drops duplicate alternatives and keeps insertion order, so reinsertions rank
        // ahead of clipped corners.
        return alts.take(MAX_ALTERNATIVES)
    }

    private fun isTraceable(p: List<Int>): Boolean =
        p.size >= 2 && p.toSet().size == p.size && p.zipWithNext().all { (a, b) -> isAdjacent(a, b, size) }

    private fun observe(x: Float, y: Float) {
        val tile = tileAt(x, y)
        val dist = distanceTo(x, y, tile)
        if (dist < closest[tile]) {
            closest[tile] = dist
            // The current path length is the slot just after the tiles accepted so far.
            passedAt[tile] = path.size
        }
    }

    private fun restartTrail(x: Float, y: Float) {
        trail.clear()
        trail.add(x to y)
    }

    private fun trailDistance(tile: Int): Float =
        trail.minOf { (tx, ty) -> distanceTo(tx, ty, tile) }

    private fun tileAt(x: Float, y: Float): Int {
        val c = (x / cell).toInt().coerceIn(0, size - 1)
        val r = (y / cell).toInt().coerceIn(0, size - 1)
        return r * size + c
    }

    private fun distanceTo(x: Float, y: Float, tile: Int): Float {
        val dx = x / cell - (tile % size + 0.5f)
        val dy = y / cell - (tile / size + 0.5f)
        return sqrt(dx * dx + dy * dy)
    }

    private companion object {
        // Maximum trail distance (in tiles) to a tile that bridges a skipped step.
        const val BRIDGE_RADIUS = 0.75f
        const val MAX_ALTERNATIVES = 8
    }
}

// If the literal path is accepted, use it; otherwise the first accepted alternative, falling back to the path.
fun choosePath(swipe: TracedSwipe, isNewWord: (List<Int>) -> Boolean): List<Int> {
    // The literal path wins whenever it is accepted, even if an alternative would be too.
    if (isNewWord(swipe.path)) return swipe.path
    return swipe.alternatives.firstOrNull(isNewWord) ?: swipe.path
}
