package app.selbefen.game

/**
 * Defaults describe a fresh setup: a 120-second timer, Normal richness, and no super word or high
 * scoring.
 */
data class OfflineUiState(
    val phase: OfflinePhase = OfflinePhase.Setup,
    val timerSeconds: Int = DEFAULT_OFFLINE_TIMER,
    val superWord: Boolean = false,
    val richness: Richness = Richness.Normal,
    val highScoring: Boolean = false,
    val best: Int? = null,         // saved best for this mode + timer + rules
    val newBest: Boolean = false,  // this round set a new best
    val paused: Boolean = false,
    val error: String? = null,
    val superWordAnswer: String? = null,
    val game: GameUiState = GameUiState(),
)
