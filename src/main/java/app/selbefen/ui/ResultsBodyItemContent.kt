/*
 * Builds the row for one entry of the results word list by index, flagging whether this player
 * found it, whether it is picked, and whether it is the super word.
 */
package app.selbefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults

/** Item content for the results word list. */
internal class ResultsBodyItemContent(
    private val words: List<ResultWord>,
    private val myId: Long,
    private val solo: SoloSummary?,
    private val results: RoundResults,
    private val superWord: String?,
    private val selected: MutableState<ResultWord?>,
) {
    /**
     * maxFind is 0 in solo mode and the player count otherwise, so three players give 3. Picking a
     * different word replaces the selection in the shared MutableState.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val word = words[index]
        val mine = word.foundBy.contains(myId)
        val soloMode = solo != null
        val maxFind = if (soloMode) 0 else results.players.size
        val superMark = if (word.word == superWord) "★ super word" else null
        val isPicked = selected.value?.word == word.word
        // Tapping the selected word again clears the selection.
        val onPick = remember(selected, word) { { selected.value = if (selected.value?.word == word.word) null else word } }
        WordRow(word, mine, maxFind, isPicked, onPick, superMark)
    }
}
