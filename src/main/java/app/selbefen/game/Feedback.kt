package app.selbefen.game

/** The result of one swipe. `path` is where that word was spelled. */
data class Feedback(
    val word: String,
    val kind: FeedbackKind,
    val points: Int,
    val id: Long,
    val bonus: String? = null,
    /** The bonus's own points on top of the word's. */
    val bonusPoints: Int = 0,
    /** This find is the board's super word. */
    val superWord: Boolean = false,
    val path: List<Int> = emptyList(),
)
