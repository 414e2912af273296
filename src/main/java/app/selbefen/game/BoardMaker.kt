/*
 * Turns board options into a generated board, sending super-word requests through a candidate list
 * that is computed once and reused while the same dictionary object is passed in.
 */
package app.selbefen.game

/** Builds boards and keeps the super-word candidate list cached per dictionary. */
class BoardMaker {
    private var candidates: Pair<WordList, List<String>>? = null

    fun make(words: WordList, options: BoardOptions): GeneratedBoard {
        if (!options.superWord) return generateBoard(words, richness = options.richness,
            highScoring = options.highScoring)
        // The cache matches by identity (===), so an equal but distinct WordList recomputes the
        // candidates and replaces the cached pair.
        val cached = candidates?.takeIf { it.first === words }?.second
            ?: superWordCandidates(words).also { candidates = words to it }
        return generateSuperWordBoard(words, candidates = cached, richness = options.richness,
            highScoring = options.highScoring)
    }
}
