/*
 * Maps a list index to the content type of that word; an index outside words throws.
 */
package app.selbefen.ui

import app.selbefen.data.ResultWord

internal class ResultsBodyTypeLookup(
    private val contentTypeOf: (ResultWord) -> Any?,
    private val words: List<ResultWord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(words[index])
}
