package app.selbefen.game

/** What the fresh-board form can ask for. */
data class BoardOptions(
    /** Require a super word on the board. */
    val superWord: Boolean = false,
    /** How word-rich the board should be. */
    val richness: Richness = Richness.Normal,
    /** Make big words earn big points. */
    val highScoring: Boolean = false,
)
