/*
 * Holds everything the game screen shows as one immutable value: connection phase, board, timer,
 * found words, score, bonus data, feedback and round results. Being a data class, it is changed by
 * copying with new fields.
 */
package app.selbefen.game

import app.selbefen.data.FoundWord
import app.selbefen.data.RoundResults

/**
 * Defaults describe the state before any round arrives: phase Connecting, roundId -1, an empty
 * board, and coverage as sixteen zeros.
 */
data class GameUiState(
    val phase: Phase = Phase.Connecting,
    val connectionError: String? = null,
    val roundId: Long = -1,
    val board: List<String> = emptyList(),
    val secondsLeft: Int = 0,
    val elapsedSeconds: Int? = null,
    val found: List<FoundWord> = emptyList(),
    val score: Int = 0,
    val totalWords: Int = 0,
    val coverage: List<Int> = List(16) { 0 },
    val bonuses: List<String> = emptyList(),
    val bonusPoints: Map<String, Int> = emptyMap(),
    val tileValues: Map<String, Int> = emptyMap(),
    val boardKind: String? = null,
    val superWordLength: Int? = null,
    val superWordFound: Boolean = false,
    val feedback: Feedback? = null,
    val unsentWords: Int = 0,
    val results: RoundResults? = null,
    val resultsError: String? = null,
    val nextBoardIn: Int = 0,
)
