/*
 * Plays real rounds on the GameServer from the stub package, with short play and results phases.
 * It then checks the stats screen's totals and its full-rounds-only toggle, and the history
 * screen's paging and round detail. Words are sent directly through an ApiClient with the
 * signed-in player's token. Each round is waited out on the server's clock, so its results are
 * final before the screens are opened.
 */
package app.selbefen

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selbefen.data.FoundWord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 8 and 9: the stats and round history screens, from rounds played in the test. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StatsHistoryTest : AppTest() {
    /** Plays the current round as the signed-in player, joining [lateBy] seconds in; returns its word. */
    private fun playRound(lateBy: Int = 0): Pair<String, Int> {
        val server = server()
        val round = server.currentRound()
        // Waits on the server's clock until lateBy seconds after the round starts; joining 10 s
        // late makes the round count as not played in full.
        settle { serverNow() >= round.startsAt + lateBy }
        val (word, path) = round.generated.words.entries.first()
        // The token comes from the session the test signed in, so the words count for that player.
        val token = container.session.value!!.token
        runBlocking {
            // The round is fetched before the word is submitted, as the player would do from the
            // app.
            client { token }.apply { currentRound(); submitWords(round.id, listOf(FoundWord(word, 0, path))) }
        }
        // Waits past the end of the results phase, so this round is closed and the next call plays
        // a new round.
        settle(seconds = 60, stepMs = 500) { serverNow() > round.resultsEndsAt }
        return word to round.points.getValue(word)
    }

    @Test
    fun statsShowTheServersFiguresAndKeepTheFullRoundsChoice() {
        // 30 s of play and 10 s of results keep both rounds short enough to wait out.
        server(play = 30, results = 10)
        signIn("Ada")
        val (full, fullPoints) = playRound()
        val (_, partialPoints) = playRound(lateBy = 10)
        val total = fullPoints + partialPoints
        scrollTo("Stats")
        compose.onNodeWithText("Stats").performClick()
        settle { hasText("Rounds played") }
        // Rounds played and words found.
        compose.onAllNodesWithText("2").assertCountEquals(2)
        compose.onNodeWithText("$total ($total words + 0 bonus)").assertExists()
        // Turning on full rounds only leaves the first round, so the totals shrink to its single
        // word.
        compose.onNode(isToggleable()).performClick()
        settle { hasText("$fullPoints ($fullPoints words + 0 bonus)") }
        // One round played and one word found give two "1" labels.
        compose.onAllNodesWithText("1").assertCountEquals(2)
        // The one word is the best word and the longest word.
        compose.onAllNodesWithText(full.uppercase()).assertCountEquals(2)
        compose.onNode(isToggleable()).assertIsOn()
        // The choice is saved in prefs, and it is still on after the screen is left and opened
        // again.
        assertTrue(runBlocking { container.prefs.statsFullOnly() })
        compose.onNodeWithContentDescription("Back").performClick()
        settle { hasText("Stats") }
        scrollTo("Stats")
        compose.onNodeWithText("Stats").performClick()
        settle { hasText("Rounds played") }
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun historyPagesThroughRoundsAndOpensOne() {
        // A page size of 2 with three rounds played shows two rows first; one more load brings the
        // third.
        server(play = 20, results = 5, page = 2)
        signIn("Ada")
        repeat(3) { playRound() }
        scrollTo("Round history")
        compose.onNodeWithText("Round history").performClick()
        settle { hasText("Load older rounds") }
        assertEquals(2, compose.onAllNodesWithText("#1 of 1", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("Load older rounds").performClick()
        settle { compose.onAllNodesWithText("#1 of 1", substring = true).fetchSemanticsNodes().size == 3 }
        // With the last page loaded, the button to load older rounds disappears.
        assertTrue(!hasText("Load older rounds"))
        // Opening the first row shows that round's results; Close returns to the history list.
        compose.onAllNodesWithText("#1 of 1", substring = true)[0].performClick()
        settle { hasText("You placed #1 of 1") }
        compose.onNodeWithText("Close").performClick()
        settle { hasText("Tap a round to see its results.") }
    }
}
