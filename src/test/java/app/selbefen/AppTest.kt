package app.selbefen

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.selbefen.data.ApiClient
import app.selbefen.data.dataStore
import app.selbefen.game.WordList
import app.selbefen.stub.GameServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The build's bundled word list, read once for all tests. */
val WORDS: WordList by lazy { WordList.parse(File("target/android/assets/words.txt").readText()) }

/** The DataStore outlives one test's Application: each test starts from an empty store. */
class EmptyStore : ExternalResource() {
    override fun before() = runBlocking {
        ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() }
        Unit
    }
}

/**
 * MainActivity started in Robolectric on a fresh install, with the game server's stand-in on a
 * clock that follows Robolectric's, so the app and the server share the time the tests drive.
 */
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(EmptyStore()).around(compose)

    private var started: GameServer? = null

    /** The stand-in's time: Robolectric's clock, in seconds from a fixed start. */
    fun serverNow(): Double = 1_800_000_000.0 + SystemClock.elapsedRealtime() / 1000.0

    /** The stand-in with rounds of [play] + [results] seconds, started on first use. */
    fun server(play: Int = 30, results: Int = 10, page: Int = 20): GameServer = started
        ?: GameServer(WORDS, play, results, historyPage = page, now = ::serverNow)
            .also { started = it }

    @After
    fun stopServer() {
        started?.close()
    }

    val container get() = (compose.activity.application as SelbeFenApp).container

    /** A client of the stand-in's own, for the players a test plays against. */
    fun client(token: () -> String? = { null }) = ApiClient({ server().url }, token)

    /** Points the app at the stand-in (its server setting) and signs in as [name]. */
    fun signIn(name: String = "Tester"): Long = runBlocking {
        val player = client().register(name)
        container.prefs.saveServerUrl(server().url)
        container.prefs.savePlayer(player.playerId, player.name, player.token!!)
        player.playerId
    }.also { settle { hasText("Play offline") } }

    /** Swipes the game board's tiles [path] through their centres. */
    fun swipe(path: List<Int>) = compose.onNodeWithTag("board").performTouchInput {
        fun at(tile: Int) = Offset((tile % 4 + 0.5f) * width / 4f, (tile / 4 + 0.5f) * height / 4f)
        down(at(path.first()))
        path.drop(1).forEach { moveTo(at(it)) }
        up()
    }

    /** Scrolls the screen's list to the node with [text]. */
    fun scrollTo(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(withText(text))
    }

    fun hasText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring).exists()

    fun SemanticsNodeInteractionCollection.exists() = fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves the shared clock on in [stepMs] steps, letting the main looper, Compose and the network
     * run, until [done]; fails after [seconds] of that clock.
     */
    fun settle(seconds: Int = 30, stepMs: Long = 100, done: () -> Boolean) {
        val deadline = SystemClock.elapsedRealtime() + seconds * 1000L
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(SystemClock.elapsedRealtime() < deadline) { "Timed out on:\n" + compose.onRoot().printToString() }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }
}
