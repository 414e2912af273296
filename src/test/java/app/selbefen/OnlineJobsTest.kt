/*
 * Runs MainActivity end to end against the GameServer from the stub package on a 411×891 dp
 * screen. It covers sign-up, the server address editor, the lobby, playing and uploading words,
 * results, the leaderboard, renaming and being signed out. AppTest's helpers start the server,
 * sign a player in, wait with settle and swipe along tile paths. Tests read the round directly
 * from the server to know its board and scoring words. A second ApiClient plays a rival, whose
 * submissions fill the lobby and the leaderboard.
 */
package app.selbefen

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selbefen.data.FoundWord
import app.selbefen.game.isAdjacent
import app.selbefen.game.wordFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 2 to 7, 10 and 11 through MainActivity against the game server's stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnlineJobsTest : AppTest() {
    @Test
    fun joinRegistersTheTypedNameAndOpensTheLobby() {
        // Saving the address first sends the join to the test server, not to the default address.
        runBlocking { container.prefs.saveServerUrl(server().url) }
        settle { hasText("Start playing") }
        // The button stays disabled while the name field is empty.
        compose.onNodeWithText("Start playing").assertIsNotEnabled()
        // The surrounding spaces are expected to be trimmed, both in the session and on the
        // server.
        compose.onNodeWithText("Your name").performTextInput("  Ada ")
        compose.onNodeWithText("Start playing").performClick()
        settle { hasText("Play the next board") || hasText("Join this round") }
        val session = container.session.value!!
        assertEquals("Ada", session.name)
        assertEquals("Ada", server().player(session.playerId!!)!!.name)
    }

    @Test
    fun theServerEditorSavesAnAddressAndResetsToTheDefault() {
        settle { hasText("Start playing") }
        compose.onNodeWithText("Server: https://s1.selbefen.example/selbefen").performClick()
        compose.onNodeWithText("Server URL").performTextClearance()
        // A trailing slash and a space are added, and the saved address is expected without them.
        compose.onNodeWithText("Server URL").performTextInput(server().url + "/ ")
        compose.onNodeWithText("Save server").performClick()
        settle { hasText("Server: ${server().url}") }
        assertEquals(server().url, container.session.value!!.serverUrl)
        compose.onNodeWithText("Server: ${server().url}").performClick()
        // Resetting brings the label back to the default address.
        compose.onNodeWithText("Reset to default server").performClick()
        settle { hasText("Server: https://s1.selbefen.example/selbefen") }
    }

    @Test
    fun changingTheServerInSettingsSignsOut() {
        signIn("Ada")
        compose.onNodeWithContentDescription("Settings").performClick()
        settle { hasText("Save server") }
        // The field shows the current address as its text, so it is found by that text before it
        // is cleared.
        compose.onNodeWithText(server().url).performTextClearance()
        compose.onNodeWithText("Server URL").performTextInput("http://127.0.0.1:9")
        // Saving a different address returns to the name screen, and the session keeps no player
        // id.
        compose.onNodeWithText("Save server").performClick()
        settle { hasText("Start playing") }
        assertNull(container.session.value!!.playerId)
    }

    @Test
    fun theLobbyShowsTheRoundTheLastRoundAndTodaysBoard() {
        // The rival submits a word before Ada signs in, so once the round ends the last round and
        // today's board both list the rival.
        val rival = runBlocking { client().register("Rival") }
        val round = server().currentRound()
        val (word, path) = round.generated.words.entries.first()
        runBlocking {
            client { rival.token }.apply { currentRound(); submitWords(round.id, listOf(FoundWord(word, 0, path))) }
        }
        signIn("Ada")
        assertTrue(hasText("Round in progress"))
        assertTrue(hasText("Normal board"))
        // Waits up to 60 s, checking every 500 ms, for the round to end and its scores to appear.
        settle(seconds = 60, stepMs = 500) { hasText("Scores are up") && hasText("Last round") }
        // Top of the last round, and today's leaderboard.
        compose.onAllNodesWithText("Rival").assertCountEquals(2)
        scrollTo("How to play")
        assertTrue(hasText("every tile twice for another +50", substring = true))
    }

    @Test
    fun anUnreachableServerOffersOfflinePlay() {
        // The player is registered while the server is up; the server is then closed, so the
        // stored session points at an address that no longer answers.
        val player = runBlocking { client().register("Ada") }
        val url = server().url
        server().close()
        // The token returned by register is nullable, so !! asserts that one was issued.
        runBlocking { container.prefs.saveServerUrl(url); container.prefs.savePlayer(player.playerId, player.name, player.token!!) }
        settle { hasText("Play offline instead") }
        compose.onNodeWithText("Can't reach the server at $url").assertExists()
        compose.onNodeWithText("Play offline instead").performClick()
        settle { hasText("Play solo") }
    }

    /** A tile path on [board] that spells no word of [words]. */
    private fun notAWord(board: List<String>, words: Set<String>): List<Int> =
        (0 until 16).flatMap { a -> (0 until 16).flatMap { b -> (0 until 16).map { c -> listOf(a, b, c) } } }
            .first { (a, b, c) -> isAdjacent(a, b) && isAdjacent(b, c) && a != c && wordFor(board, listOf(a, b, c)) !in words }

    /** Signs in, joins the current round from the lobby and swipes a word and a non-word. */
    private fun playAWord(): Pair<Long, String> {
        // The round is taken from the server to know its board and its scoring words.
        val round = server().currentRound()
        // Built before the app asks, so the shared clock doesn't run on while the stand-in builds it.
        val (word, path) = round.generated.words.entries.maxBy { it.key.length }
        // signIn returns the player id, which is used to look up the player's entry on the server.
        val pid = signIn("Ada")
        compose.onNodeWithText("Join this round").performClick()
        settle { hasText("Found") }
        // Swiping the longest word gives a score line showing its points.
        swipe(path)
        settle { hasText("${word.uppercase()}  +", substring = true) }
        // A three-tile path that spells none of the round's words shows the "not a word" message.
        swipe(notAWord(round.generated.board, round.generated.words.keys))
        settle { hasText("not a word", substring = true) }
        return pid to word
    }

    @Test
    fun aSwipedWordScoresOnTheDeviceAndIsUploaded() {
        val (pid, word) = playAWord()
        // The points shown on the device must equal the server's points for the word.
        val points = server().currentRound().points.getValue(word)
        compose.onNodeWithText("$word  +$points").assertExists()
        // The counter shows one found word out of all the words the round has.
        compose.onNodeWithText("1 / ${server().currentRound().points.size}").assertExists()
        // Waits until the server has recorded exactly this word for the player, so the upload is
        // complete.
        settle { server().currentRound().entries[pid]?.finds?.keys == setOf(word) }
        compose.onNodeWithText("$points").assertExists()
    }

    @Test
    fun aBoardResizedDuringPlayMapsSwipesToItsTiles() {
        val (_, found) = playAWord()
        // A word other than the one already found, so this swipe scores as a new find.
        val (word, path) = server().currentRound().generated.words.entries.first { it.key != found }
        // The window narrows (split screen, a fold) while the same board is shown.
        compose.runOnUiThread {
            val root = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            root.layoutParams = FrameLayout.LayoutParams(root.width / 2, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The swipe follows the tiles where they are after the resize, and the word must still be
        // recognised.
        swipe(path)
        settle { hasText("${word.uppercase()}  +", substring = true) }
    }

    @Test
    fun resultsFollowThePlayWithTheWordsAndTheirTrace() {
        val (_, word) = playAWord()
        // Ada plays alone, so once the round ends she is placed first of one.
        settle(seconds = 60, stepMs = 500) { hasText("Round results") && hasText("You placed #1 of 1") }
        scrollTo("Yours")
        // Opens her list of words, then the found word to see its trace.
        compose.onNodeWithText("Yours").performClick()
        compose.onNodeWithText(word.uppercase()).performClick()
        settle { hasText("Found by you") }
        compose.onNodeWithText("Your round").assertExists()
    }

    @Test
    fun theLeaderboardRanksPlayersAndMarksYours() {
        val rival = runBlocking { client().register("Rival") }
        val round = server().currentRound()
        val (word, path) = round.generated.words.entries.first()
        signIn("Ada")
        compose.onNodeWithText("Join this round").performClick()
        settle { hasText("Found") }
        swipe(path)
        // The rival submits the same word Ada swiped, so both end the round with equal scores.
        runBlocking { client { rival.token }.apply { currentRound(); submitWords(round.id, listOf(FoundWord(word, 0, path))) } }
        settle(seconds = 60, stepMs = 500) { hasText("Round results") }
        // Back from the round results to the lobby, where the leaderboard is entered.
        compose.onNodeWithContentDescription("Back").performClick()
        settle { hasText("All-time leaderboard") }
        scrollTo("All-time leaderboard")
        compose.onNodeWithText("All-time leaderboard").performClick()
        settle { hasText("Ada (you)") }
        // Equal scores share the first place.
        compose.onAllNodesWithText("#1").assertCountEquals(2)
        // The all-time tab covers every round ever played, not just today's.
        compose.onNodeWithText("All-time").performClick()
        settle { hasText("All rounds ever played") }
    }

    @Test
    fun settingsRenamesThePlayer() {
        val pid = signIn("Ada")
        compose.onNodeWithContentDescription("Settings").performClick()
        settle { hasText("Save name") }
        // The name field shows the current name, and its text is replaced with the new one.
        compose.onNodeWithText("Ada").performTextReplacement("Bea")
        compose.onNodeWithText("Save name").performClick()
        settle { hasText("Name changed to Bea") }
        assertEquals("Bea", server().player(pid)!!.name)
        assertEquals("Bea", container.session.value!!.name)
        // Once saved, the name is unchanged, so the save button is disabled again.
        compose.onNodeWithText("Save name").assertIsNotEnabled()
    }

    @Test
    fun aServerThatNoLongerKnowsThePlayerSignsOut() {
        signIn("Ada")
        // Replaces the stored player with an id and token the server never issued; the app must go
        // back to the name screen and clear the token.
        runBlocking { container.prefs.savePlayer(99, "Ada", "forgotten-token") }
        settle { hasText("Start playing") }
        assertNull(container.session.value!!.token)
    }
}
