package app.selbefen.game

/** Which of the stats screen's two tabs is showing. */
enum class StatsTab { Stats, History }
