package app.selbefen.ui

import app.selbefen.game.Richness
import app.selbefen.game.TracedSwipe

/**
 * The callbacks the offline screens invoke.
 */
class OfflineActions(
    val exit: () -> Unit,
    val chooseTimer: (seconds: Int) -> Unit,
    val chooseSuperWord: (enabled: Boolean) -> Unit,
    val chooseRichness: (Richness) -> Unit,
    val start: () -> Unit,
    val swipe: (TracedSwipe) -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
    val finish: () -> Unit,
    val quit: () -> Unit,
    val chooseHighScoring: (enabled: Boolean) -> Unit = {},
)
