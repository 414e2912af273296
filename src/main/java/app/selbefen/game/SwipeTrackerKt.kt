@file:JvmName("SwipeTrackerKt")

package app.selbefen.game

// If the literal path is accepted, use it; otherwise the first accepted alternative, falling back to the path.
fun choosePath(swipe: TracedSwipe, isNewWord: (List<Int>) -> Boolean): List<Int> {
    // The literal path wins whenever it is accepted, even if an alternative would be too.
    if (isNewWord(swipe.path)) return swipe.path
    return swipe.alternatives.firstOrNull(isNewWord) ?: swipe.path
}
