package app.selbefen

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText as node
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 2 to 11 through MainActivity against the game server's stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnlineJobsTest : AppTest() {
    @Test
    fun joinRegistersTheTypedNameAndOpensTheLobby() {
        runBlocking { container.prefs.saveServerUrl(server().url) }
        settle { hasText("Start playing") }
        compose.onNodeWithText("Your name").performTextInput("  Ada ")
        compose.onNodeWithText("Start playing").performClick()
        settle { hasText("Play the next board") || hasText("Join this round") }
        val session = container.session.value!!
        assertEquals("Ada", session.name)
        assertEquals("Ada", server().player(session.playerId!!)!!.name)
    }
}
