/*
 * Each endpoint method builds a path and an optional JSON body and hands them to the private call,
 * which runs the request on the IO dispatcher. A successful body is decoded with the given
 * serializer. A non-2xx reply becomes an ApiException carrying the status, the detail text from
 * detailOf and any Retry-After seconds. All calls share one OkHttpClient and one Json instance.
 */
package app.selbefen.data

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp wrapper around the SelbeFen API.
 *
 * JSON bodies are built as strings through the configured [Json] instance and
 * parsed the same way. The `X-Player-Token` header is attached to every call
 * once a token exists.
 *
 * Host and token are supplied as lambdas so the client always reads the current
 * values at request time.
 */
class ApiClient(
    private val baseUrl: () -> String,
    private val token: () -> String?,
) {
    /**
     * A request is limited to 5 s to connect, 10 s between reads and 15 s in total; a timeout
     * surfaces from execute as an IOException, which call does not catch.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Responses may carry fields the data classes don't declare without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ----- public endpoints ---------------------------------------------------

    suspend fun register(name: String): PlayerOut =
        call("POST", "/players", json.encodeToString(NameIn.serializer(), NameIn(name)), PlayerOut.serializer())

    suspend fun rename(name: String): PlayerOut =
        call("PATCH", "/players/me", json.encodeToString(NameIn.serializer(), NameIn(name)), PlayerOut.serializer())

    suspend fun currentRound(): CurrentRound =
        call("GET", "/round/current", null, CurrentRound.serializer())

    suspend fun submitWords(roundId: Long, finds: List<FoundWord>): WordsOut =
        call(
            "POST",
            "/rounds/$roundId/words",
            json.encodeToString(
                WordsIn.serializer(),
                WordsIn(finds.map { FindIn(it.word, it.path) }),
            ),
            WordsOut.serializer(),
        )

    suspend fun lobby(): Lobby = call("GET", "/lobby", null, Lobby.serializer())

    suspend fun allTimeLeaderboard(): Leaderboard =
        call("GET", "/leaderboard/alltime", null, Leaderboard.serializer())

    /**
     * The query is added only when the flag is true, so the default request has no query string.
     */
    suspend fun myStats(fullOnly: Boolean = false): PlayerStats =
        call(
            "GET",
            "/players/me/stats" + if (fullOnly) "?full_only=true" else "",
            null,
            PlayerStats.serializer(),
        )

    /**
     * With null there is no query, while myHistory(42) requests /players/me/history?before=42.
     */
    suspend fun myHistory(before: Long? = null): History {
        val query = if (before != null) "?before=$before" else ""
        return call("GET", "/players/me/history$query", null, History.serializer())
    }

    suspend fun results(roundId: Long): RoundResults =
        call("GET", "/rounds/$roundId/results", null, RoundResults.serializer())

    /**
     * With null the request goes to plain /leaderboard/daily.
     */
    suspend fun dailyLeaderboard(date: String? = null): Leaderboard {
        val query = if (date != null) "?date=$date" else ""
        return call("GET", "/leaderboard/daily$query", null, Leaderboard.serializer())
    }

    // ----- transport ----------------------------------------------------------

    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        result: DeserializationStrategy<T>,
    ): T = withContext(Dispatchers.IO) {
        // The base is trimmed of whitespace and trailing slashes before the path is appended, so a
        // base ending in "/api/ " plus "/lobby" gives ".../api/lobby"; Request.Builder.url throws
        // IllegalArgumentException when the result isn't parseable.
        val request = try {
            // The token header is added only when token() is non-null, so calls made before a
            // token exists go out without it.
            Request.Builder()
                .url(baseUrl().trim().trimEnd('/') + path)
                .method(method, body?.toRequestBody(jsonType))
                .also { req -> token()?.let { req.header("X-Player-Token", it) } }
                .build()
        } catch (e: IllegalArgumentException) {
            // A malformed server address becomes a readable error instead of a crash.
            throw ApiException(0, "The server address \"${baseUrl()}\" isn't a valid URL")
        }

        // use closes the response on every path, including when an ApiException is thrown inside
        // the block.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The server's detail is preferred, so a 429 with no readable detail and
                // "Retry-After: 30" becomes ApiException(429, "Server error 429", 30).
                val detail = detailOf(text) ?: "Server error ${response.code}"
                // A Retry-After given as an HTTP date isn't an integer and becomes null.
                val retryAfter = response.header("Retry-After")?.toIntOrNull()
                throw ApiException(response.code, detail, retryAfter)
            }
            // A body that doesn't match the serializer throws a SerializationException, which
            // propagates to the caller.
            json.decodeFromString(result, text)
        }
    }

    /** Extracts the `detail` field (a string or a validation-error list). */
    private fun detailOf(text: String): String? = try {
        // A body that isn't a JSON object throws here and the catch turns that into null.
        when (val detail = json.parseToJsonElement(text).jsonObject["detail"]) {
            is JsonPrimitive -> detail.content
            is JsonArray -> detail.firstOrNull()?.jsonObject?.get("msg")?.jsonPrimitive?.content
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}
