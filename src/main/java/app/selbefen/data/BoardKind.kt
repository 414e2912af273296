package app.selbefen.data

import app.selbefen.game.BoardRules

/**
 * Board-kind identifiers, plus the player-facing copy for each.
 */
object BoardKind {
    /**
     * These strings match BestBoard's serialized kind. Any unknown value is labelled and described
     * as a normal board.
     */
    const val NORMAL = "normal"
    const val RICH = "rich"
    const val LOADED = "loaded"
    const val SUPER = "super"
    const val SCORING = "scoring"

    /** The name shown for a kind. */
    fun label(kind: String): String = when (kind) {
        LOADED -> "Loaded board"
        RICH -> "Rich board"
        SUPER -> "Super word board"
        SCORING -> "High-scoring board"
        else -> "Normal board"
    }

    /**
     * The one-line explanation for a kind. [minWords] is the minimum-word
     * count for the board being viewed, when known; otherwise a default per
     * kind is used.
     */
    fun description(kind: String, minWords: Int? = null): String = when (kind) {
        // The per-kind counts apply only when minWords is null. For example, description(RICH)
        // starts with "300+ words."
        LOADED -> "${minWords ?: 450}+ words. Swipe as fast as you can."
        RICH -> "${minWords ?: 300}+ words. Plenty to go around."
        SUPER -> "A word of 12+ letters is hiding in the board."
        SCORING -> "Fewer words, each worth more. Look for long ones."
        else -> "${minWords ?: BoardRules.TARGET_WORDS}+ words."
    }
}
