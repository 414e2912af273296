package app.selbefen.ui

/** Which top-level destination is shown. */
enum class Screen { Lobby, Game, Leaderboard, Stats, History, Settings }
