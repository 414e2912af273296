/*
 * Drives MainActivity through a whole solo game with Compose UI tests, on a 411×891 dp screen set
 * by the Robolectric qualifiers. The test picks the 1 min timer and the Lean board, starts a game
 * and reads the letters the app built off the screen. It solves that board with the same word
 * list, swipes the longest word and then a two-tile path, and ends the game from the pause menu.
 * It expects a new personal best whose value matches the one saved in prefs for that mode, and a
 * saved timer of 60 seconds.
 */
package app.selbefen

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selbefen.game.BoardOptions
import app.selbefen.game.Richness
import app.selbefen.game.bestKey
import app.selbefen.game.solve
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 12: a solo game from the name screen, on a board the app builds from its word list. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineJobTest : AppTest() {
    /** The letters on the game board, read off its tiles (each also shows its value). */
    private fun boardOnScreen(): List<String> =
        compose.onNodeWithTag("board").onChildren().fetchSemanticsNodes().flatMap { row ->
            row.children.flatMap { it.children }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        }.filter { it.isNotEmpty() && it.all(Char::isLetter) }.map { it.lowercase() }

    @Test
    fun aSoloGameScoresSwipesAndSavesTheBest() {
        // The offline entry is on the name screen, so no server or sign-in is needed.
        settle { hasText("Play offline") }
        compose.onNodeWithText("Play offline").performClick()
        settle { hasText("Play solo") }
        compose.onNodeWithText("1 min").performClick()
        compose.onNodeWithText("Lean").performClick()
        settle { hasText("No best score yet for 1 min · Lean") }
        compose.onNodeWithText("Start game").performClick()
        // Building a board can take a while, so this wait allows up to 300 seconds.
        settle(seconds = 300) { compose.onAllNodesWithTag("board").exists() }
        val board = boardOnScreen()
        // solve maps each word to its tile path, and maxBy keeps the first of the longest words,
        // so the swipe is certain to spell a real word on this board.
        val (word, path) = solve(board, WORDS).words.entries.maxBy { it.key.length }
        swipe(path)
        // A scored word is shown in upper case followed by two spaces and "+".
        settle { hasText("${word.uppercase()}  +", substring = true) }
        // Two tiles make a path too short to count, so the app shows the minimum-length message.
        swipe(listOf(0, 1))
        settle { hasText("3 letters minimum") }
        // Ending through Pause and Finish game closes the game before its minute runs out.
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("Finish game").performClick()
        settle { hasText("Game over") && hasText("New personal best!") }
        // The key for 60 s with Lean richness and the other options left at their defaults; it
        // must match the mode chosen on screen.
        val key = bestKey(60, BoardOptions(richness = Richness.Lean))
        // !! fails the test if nothing was saved for this mode.
        val best = runBlocking { container.prefs.offlineBest(key) }!!
        compose.onNodeWithText("$best points").assertExists()
        compose.onNodeWithText("Menu").performClick()
        settle { hasText("Your best for 1 min · Lean: $best") }
        // The chosen timer is saved as well as the best.
        assertEquals(60, runBlocking { container.prefs.offlineTimer() })
    }
}
