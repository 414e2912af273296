package app.selbefen.game

/**
 * The in-progress path of tiles the player has dragged across. Every tile in it is
 * adjacent to the previous one.
 */
data class Selection(val path: List<Int> = emptyList()) {

    /** Extend the drag onto [index], returning the (possibly unchanged) selection. */
    fun extend(index: Int): Selection {
        if (path.isEmpty()) return Selection(listOf(index))
        val last = path.last()
        // Repeated drag events over the same tile leave the selection unchanged.
        if (index == last) return this

        // Moving back onto the previous tile undoes the last step.
        val prev = if (path.size >= 2) path[path.size - 2] else null
        // Dragging back onto the previous tile drops the last tile.
        if (index == prev) return Selection(path.dropLast(1))

        // No crossing a tile already strung into this word, and it must touch the last one.
        if (index !in path && isAdjacent(last, index)) {
            return Selection(path + index)
        }
        // Any other move leaves the path as it is.
        return this
    }
}
