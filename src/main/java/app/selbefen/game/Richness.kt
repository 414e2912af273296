package app.selbefen.game

/**
 * How many words a board holds, with a label and description for each level.
 */
enum class Richness(val label: String, val minWords: Int, val maxWords: Int, val description: String) {
    /** Thin and quick - fewer words to find. */
    Lean("Lean", 60, 120, "60 to 120 words. Fewer to find, so every word counts."),
    /** The board feels like a normal online round. */
    Normal("Normal", 200, Int.MAX_VALUE, "200+ words, like a normal online round."),
    /**
     * Only Lean has a ceiling, and Int.MAX_VALUE means no upper limit. The lowercased constant
     * names go into best-score keys, so renaming one orphans saved records.
     */
    Rich("Rich", 300, Int.MAX_VALUE, "300+ words. Plenty to go around."),
    Loaded("Loaded", 450, Int.MAX_VALUE, "450+ words. Swipe as fast as you can."),
}
