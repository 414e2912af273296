/*
 * Lets a GameViewModel serve as a (TracedSwipe) -> Unit callback, forwarding each swipe to its
 * onSwipe.
 */
package app.selbefen.ui

import app.selbefen.game.GameViewModel
import app.selbefen.game.TracedSwipe

/**
 * Adapts `viewModel::onSwipe` to `(TracedSwipe) -> Unit`.
 */
private class SwipeReference(
    private val receiver: GameViewModel,
) : (TracedSwipe) -> Unit {
    override fun invoke(swipe: TracedSwipe) = receiver.onSwipe(swipe)
}
