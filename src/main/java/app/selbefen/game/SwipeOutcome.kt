/*
 * Holds one swipe's verdict and turns it into a Feedback with a caller-supplied id, adding the new
 * bonus's points when there is one.
 */
package app.selbefen.game

/** The verdict for a single swipe. */
data class SwipeOutcome(
    val word: String,
    val kind: FeedbackKind,
    val points: Int,
    val path: List<Int>,
    val newBonus: String? = null,
) {
    /**
     * bonusPoints falls back to 0 when newBonus is null or missing from the map.
     */
    fun feedback(id: Long, bonusPoints: Map<String, Int>) = Feedback(
        word = word,
        kind = kind,
        points = points,
        id = id,
        bonus = newBonus,
        bonusPoints = newBonus?.let { bonusPoints[it] } ?: 0,
        path = path,
    )
}
