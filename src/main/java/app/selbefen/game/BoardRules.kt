package app.selbefen.game

/**
 * The bounds a board is generated against, in one place.
 */
object BoardRules {
    /** Fewest words each tile should be part of. */
    const val MIN_WORDS_PER_TILE = 2

    /** The default fill-out target, for callers that don't pick a `Richness`. */
    const val TARGET_WORDS = 200

    /** Upper bound on generation steps. */
    const val MAX_STEPS = 400

    /** Step budget for high-scoring boards, short of [MAX_STEPS]. */
    const val HIGH_SCORING_STEPS = 300

    /** Number of tiles in the super word. */
    const val SUPER_WORD_LENGTH = 12

    /** Step budget when placing the super word. */
    const val SUPER_WORD_MAX_STEPS = 100

    /** Attempts to spend on placing a super word before giving up. */
    const val SUPER_WORD_ATTEMPTS = 12
}
