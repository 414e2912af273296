package app.selbefen.ui

/** Summary of a finished solo round; null in a multiplayer round. */
data class SoloSummary(val best: Int?, val newBest: Boolean, val superWord: String? = null)
