package app.selbefen.game

/** One row of the by-length breakdown: words found vs. words on the board. */
data class LengthBucket(
    val label: String,
    val onBoard: Int,
    val found: Int,
)
