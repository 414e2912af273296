package app.selbefen.data

import android.content.Context
import app.selbefen.game.ServerClock
import app.selbefen.game.WordList
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Hand-rolled DI container. Owns the app-lifetime singletons: preferences,
 * the server client, the clock-offset estimate, and the bundled word list.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so a passed-in Activity is not held for the
     * container's lifetime.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch, such as a clearPlayer error, from cancelling the
     * scope and stopping the eager session sharing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val prefs = Prefs(context.applicationContext)

    /** The signed-in player's session, or null. */
    val session: StateFlow<Session?> = prefs.session
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Shared so the server-clock estimate carries over between uses. */
    val clock = ServerClock()

    /**
     * The shared network client. The URL and token are re-read per request
     * from the current [session], falling back to the default server when
     * there is no session.
     */
    val api = ApiClient(
        { session.value?.serverUrl ?: "https://server.example/selbefen" },
        { session.value?.token },
    )

    private val wordListLock = Mutex()
    private var words: WordList? = null

    /** The bundled word list, loaded on first use. The lock makes the
     * lazy load safe against concurrent callers. */
    suspend fun wordList(): WordList = wordListLock.withLock {
        // The lock is held across the IO load, so concurrent first callers wait instead of loading
        // twice. If load throws, words stays null and the next call retries.
        words ?: withContext(Dispatchers.IO) { WordList.load(appContext) }
            .also { words = it }
    }

    /** Signs out by clearing the stored player. */
    fun signOut() {
        // Returns before the player is cleared.
        scope.launch { prefs.clearPlayer() }
    }

    /** User-facing text for an error from the network layer or sign-in. */
    fun describe(error: Throwable): String = when (error) {
        is ApiException -> error.message ?: "Server error"
        is IOException -> "Can't reach the server at ${session.value?.serverUrl}"
        else -> error.message ?: error.toString()
    }
}
