/*
 * Maps a list index to the key keyOfWord gives for that word.
 */
package app.selbefen.ui

import app.selbefen.data.ResultWord

internal class ResultsBodyKeyLookup(private val keyOfWord: (ResultWord) -> Any, private val words: List<ResultWord>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = keyOfWord(words[index])
}
