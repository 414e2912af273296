package app.selbefen.game

/** The phases of a solo offline game. */
enum class OfflinePhase { Setup, Loading, Playing, Results }
