/*
 * Tests ApiClient's error reporting and the network rules of GameViewModel and StatsViewModel.
 * Each test runs against either the GameServer from the stub package or a local FakeServer whose
 * answers the test chooses. A test signs a player in by writing the server address and player into
 * the container's prefs. It then drives Robolectric's main looper with until() while it polls for
 * the state it expects. Every server a test opens is registered with closedAfter() and shut in the
 * @After method, so none outlives its test.
 */
package app.selbefen

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selbefen.data.ApiClient
import app.selbefen.data.ApiException
import app.selbefen.data.AppContainer
import app.selbefen.data.CurrentRound
import app.selbefen.data.History
import app.selbefen.data.HistoryRound
import app.selbefen.game.GameViewModel
import app.selbefen.game.StatsViewModel
import app.selbefen.game.TracedSwipe
import app.selbefen.game.WordHash
import app.selbefen.stub.GameServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** ApiClient's errors, and the upload and paging rules of the view models that call it. */
@RunWith(AndroidJUnit4::class)
class NetworkRulesTest {
    /**
     * Applied as a JUnit rule around every test in the class.
     */
    @get:Rule
    val store = EmptyStore()

    /** An HTTP server on 127.0.0.1 whose answers each test sets; it records the calls. */
    private class FakeServer(val answer: (String) -> Pair<Int, String>) : AutoCloseable {
        // The handler adds to this list on a server pool thread while the test thread reads it, so
        // it needs a list that is safe to read during writes.
        val calls = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool serves requests on separate threads, so one handler blocked on a latch
            // does not hold back later requests. The history test needs this, because two blocked
            // page requests must both be recorded.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val call = "${ex.requestMethod} ${ex.requestURI}"
                calls += call
                val (status, body) = answer(call)
                ex.sendResponseHeaders(status, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            // The server is started inside apply, so it is already listening when url is built
            // from its bound address.
            start()
        }
        // The port is read back from the bound address, because the system chose it.
        val url = "http://127.0.0.1:${http.address.port}"
        // stop(0) closes the server without waiting for exchanges that are still open.
        override fun close() = http.stop(0)
    }

    /**
     * Holds closables in the order they were registered; close() shuts them in that same order
     * after each test.
     */
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() = closing.forEach { it.close() }

    /**
     * Returns its receiver, so a server can be registered in the same expression that creates it.
     */
    private fun <T : AutoCloseable> T.closedAfter(): T = also { closing += it }

    /**
     * Built lazily, so the container is only created from the application context once a test
     * runs.
     */
    private val container by lazy { AppContainer(ApplicationProvider.getApplicationContext<Context>()) }

    /**
     * Stores the server address, then player 1 "Ada" with the token "token". It waits until the
     * container's session shows that token, because the session only reflects the prefs after the
     * main looper has run.
     */
    private fun signIn(url: String) {
        runBlocking {
            container.prefs.saveServerUrl(url)
            container.prefs.savePlayer(1, "Ada", "token")
        }
        until { container.session.value?.token == "token" }
    }

    /** Runs the main looper on, 50 ms at a time, until [done]. */
    private fun until(seconds: Int = 20, done: () -> Boolean) {
        // Each step idles 50 ms of looper time, so 20 steps make one second; the default of 20 s
        // gives 400 steps. When done() is still false after the last step, the test fails.
        repeat(seconds * 20) {
            if (done()) return
            // The short real sleep gives background threads, such as the HTTP server's, time to
            // answer between looper steps.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        fail("Timed out")
    }

    /**
     * Runs the suspending call and returns the ApiException it throws. Any other exception escapes
     * and fails the test.
     */
    private fun error(call: suspend () -> Any): ApiException = try {
        runBlocking { call() }
        // AssertionError is not an ApiException, so the catch below lets it through and a call
        // that succeeds fails the test.
        throw AssertionError("no error")
    } catch (e: ApiException) {
        e
    }

    @Test
    fun errorsCarryTheServersDetailAndRetryAfter() {
        val server = GameServer(WORDS).closedAfter()
        // The token lambda returns null, so this client makes anonymous calls.
        val anon = ApiClient({ server.url }, { null })
        // A validation list gives its first message; a plain detail gives itself.
        assertEquals(422 to "Name can't be blank", error { anon.register(" ") }.let { it.code to it.message })
        // Without a token the lobby answers 401, and the message is the server's plain detail.
        assertEquals(401 to "Unknown player token", error { anon.lobby() }.let { it.code to it.message })
        val token = runBlocking { anon.register("Ada").token }
        val player = ApiClient({ server.url }, { token })
        // The results of a round still in play are asked for too early, so the server answers 425
        // with a retry delay of 1 to 90 seconds.
        val roundId = runBlocking { player.currentRound().roundId }
        val early = error { player.results(roundId) }
        assertEquals(425, early.code)
        assertTrue(early.retryAfterSeconds!! in 1..90)
        // A body that is not JSON falls back to the generic message "Server error" followed by the
        // status.
        val plain = FakeServer { 500 to "<html>oops</html>" }.closedAfter()
        assertEquals(500 to "Server error 500", error { ApiClient({ plain.url }, { null }).lobby() }.let { it.code to it.message })
        // An address that does not parse fails before any request is made, with code 0.
        val bad = error { ApiClient({ "not a server" }, { null }).lobby() }
        assertEquals(0 to "The server address \"not a server\" isn't a valid URL", bad.code to bad.message)
    }

    /**
     * serverNow 1000 lies between startsAt 990 and playEndsAt 9000, so the round is in play with
     * about 8000 s left. Tiles 0 to 3 read c, a, t, s, and the only hash is "cat" salted with
     * "pepper", so swiping tiles 0, 1, 2 finds the one word.
     */
    private val round = CurrentRound(
        roundId = 1, phase = "play", serverNow = 1000.0, startsAt = 990.0, playEndsAt = 9000.0,
        resultsEndsAt = 9010.0, playSeconds = 8010, resultsSeconds = 10,
        board = "catsxxxxxxxxxxxx".map { it.toString() }, salt = "pepper",
        wordHashes = mapOf(WordHash.of("pepper", "cat") to 4), totalWords = 1,
    )

    /** Plays "cat" while every upload is answered [status]; returns the server and the view model. */
    private fun upload(status: Int): Pair<FakeServer, GameViewModel> {
        // Only GET /round/current gets the round; every other call, including each word upload,
        // gets [status] with the detail "no".
        val server = FakeServer { call ->
            if (call.startsWith("GET /round/current")) 200 to Json.encodeToString(CurrentRound.serializer(), round)
            else status to """{"detail": "no"}"""
        }.closedAfter()
        signIn(server.url)
        val vm = GameViewModel(container)
        vm.start()
        until { vm.state.value.board.isNotEmpty() }
        vm.onSwipe(TracedSwipe(listOf(0, 1, 2)))
        // The word counts as unsent as soon as it is swiped, before any upload is answered.
        assertEquals(1, vm.state.value.unsentWords)
        // Waits for the first upload attempt, so each caller starts from an upload that has
        // already been answered with [status].
        until { server.calls.any { it.startsWith("POST") } }
        return server to vm
    }

    @Test
    fun aFailedUploadIsRetried() {
        val (server, vm) = upload(503)
        // After a 503 the test expects a second POST, while the word stays unsent.
        until { server.calls.count { it.startsWith("POST") } >= 2 }
        assertEquals(1, vm.state.value.unsentWords)
        // Stops the view model, so no further retries run once the server is closed in @After.
        vm.stop()
    }

    @Test
    fun anUploadTheRoundNoLongerTakesIsDropped() {
        val (server, vm) = upload(410)
        // After a 410 the word must leave the unsent count.
        until { vm.state.value.unsentWords == 0 }
        // Three more seconds of looper time pass to show that no second POST follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, server.calls.count { it.startsWith("POST") })
        vm.stop()
    }

    @Test
    fun anUploadAnswered401SignsOut() {
        val (_, vm) = upload(401)
        // After a 401 the session's token must be cleared.
        until { container.session.value?.token == null }
        assertEquals(0, vm.state.value.unsentWords)
        // The session object stays non-null, because !! would throw otherwise, but it no longer
        // has a player id.
        assertNull(container.session.value!!.playerId)
        vm.stop()
    }

    @Test
    fun historyLoadsOnePageAtATimeAndStopsAfterTheLast() {
        fun row(id: Long) = HistoryRound(roundId = id, date = "2026-12-16", score = 1, wordCount = 1, rank = 1, playerCount = 1)
        // Holds every first-page request until countDown, so a load stays in flight while the test
        // calls loadMoreHistory again.
        val held = CountDownLatch(1)
        val server = FakeServer { call ->
            val page = if ("before=2" in call) History(listOf(row(1))) else History(listOf(row(3), row(2)), nextBefore = 2)
            // Only requests for the first page, which end in "/history" with no query, block on
            // the latch. The forced reload at 179 blocks as well.
            if (call.endsWith("/history")) held.await()
            200 to Json.encodeToString(History.serializer(), page)
        }.closedAfter()
        signIn(server.url)
        val vm = StatsViewModel(container)
        vm.loadMoreHistory()
        until { server.calls.size == 1 }
        vm.loadMoreHistory() // one is running: no second load
        // 200 ms of looper time pass without a second request being recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, server.calls.size)
        // force starts a second load even though the first one is still held.
        vm.loadMoreHistory(force = true)
        until { server.calls.size == 2 }
        // Releases both held requests. The test then expects rounds 3 and 2 once each, not twice.
        held.countDown()
        until { vm.state.value.history.loaded && !vm.state.value.history.loading }
        assertEquals(listOf(3L, 2L), vm.state.value.history.rounds.map { it.roundId })
        // The next load sends before=2, appends round 1 and gets no nextBefore.
        vm.loadMoreHistory()
        until { vm.state.value.history.nextBefore == null && !vm.state.value.history.loading }
        assertEquals(listOf(3L, 2L, 1L), vm.state.value.history.rounds.map { it.roundId })
        vm.loadMoreHistory() // the last page is in
        // 200 ms pass with no fourth request, because there is no page after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(3, server.calls.size)
    }
}
