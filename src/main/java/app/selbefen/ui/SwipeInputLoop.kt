package app.selbefen.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import app.selbefen.game.SwipeTracker
import app.selbefen.game.TracedSwipe

/**
 * Tracks swipes from absolute pointer positions: a press starts a swipe and lifting ends it.
 *
 * Only one pointer drives the live swipe at a time. Presses that arrive while a swipe is active
 * are queued with their sampled positions; when the active pointer lifts, the first queued one
 * takes over by replaying its positions into a fresh tracker. A queued pointer that lifts before
 * taking over is replayed and reported as a swipe of its own.
 */
internal suspend fun AwaitPointerEventScope.swipeInputLoop(
    boardPx: () -> Float,
    haptics: HapticFeedback,
    tracing: MutableState<List<Int>>,
    pathChanged: State<(List<Int>) -> Unit>,
    swipeEnded: State<(TracedSwipe) -> Unit>,
) {
    var activeId: PointerId? = null
    var tracker: SwipeTracker? = null
    val queued = mutableMapOf<PointerId, MutableList<Offset>>() // presses that arrived mid-swipe

    fun begin(id: PointerId, positions: List<Offset>) {
        activeId = id
        tracker = replay(boardPx(), positions)
        showPath(haptics, tracing, tracker, moved = true) { pathChanged.value }
    }

    fun finishActive() {
        val result = tracker?.finish()
        activeId = null
        tracker = null
        // The tracker is cleared first so an empty path is published, and moved = false means no
        // haptic tick on lift.
        showPath(haptics, tracing, tracker = null, moved = false) { pathChanged.value }
        if (result != null && result.path.isNotEmpty()) {
            swipeEnded.value(result)
        }
        // mutableMapOf keeps insertion order, so the earliest queued press takes over, and only
        // after the finished swipe has been reported.
        queued.entries.firstOrNull()?.let { (id, positions) ->
            queued.remove(id)
            begin(id, positions)
        }
    }

    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            val id = change.id
            // historical positions first: they are the samples between the previous event and
            // this one, followed by the current position.
            val sampled = change.historical.map { it.position } + change.position
            when {
                change.pressed && !change.previousPressed ->
                    if (activeId == null) begin(id, listOf(change.position))
                    else queued[id] = mutableListOf(change.position)

                activeId == id -> {
                    val current = tracker
                    if (current != null) {
                        val lengthBefore = current.path.size
                        var moved = false
                        for (position in sampled)
                            if (current.moveTo(position.x, position.y)) moved = true
                        if (moved) {
                            // The path is published only when some sample moved, and the tick
                            // fires only when the path grew.
                            showPath(haptics, tracing, current, current.path.size > lengthBefore) { pathChanged.value }
                        }
                    }
                    // Finishing comes after the last samples are applied, so the lift event's
                    // final positions still count.
                    if (!change.pressed) finishActive()
                }

                id in queued -> {
                    queued[id]!!.addAll(sampled)
                    if (!change.pressed) {
                        // lifted while still queued: its positions are replayed and reported
                        // as a swipe of its own.
                        val replayed = replay(boardPx(), queued.remove(id)!!).finish()
                        if (replayed.path.isNotEmpty()) swipeEnded.value(replayed)
                    }
                }
            }
            // Every change is consumed, even from pointers that match no branch.
            change.consume()
        }
    }
}

/** Publishes the live swipe's path to the tracing state and the path listener. */
private fun showPath(
    haptics: HapticFeedback,
    tracing: MutableState<List<Int>>,
    tracker: SwipeTracker?,
    moved: Boolean,
    pathChanged: () -> (List<Int>) -> Unit,
) {
    val path = tracker?.path ?: emptyList()
    // a light tick whenever the path grows
    if (moved) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    tracing.value = path
    // The listener is read from State on each call, so the latest lambda is used without
    // restarting this loop.
    pathChanged()(path)
}

private fun replay(boardPx: Float, positions: List<Offset>) =
    SwipeTracker(boardPx).apply {
        // Positions must not be empty, or first() throws; every caller passes a list that starts
        // with the press position.
        start(positions.first().x, positions.first().y)
        for (position in positions.drop(1)) moveTo(position.x, position.y)
    }
