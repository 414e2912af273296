/*
 * Stand-in for the SelbeFen game server, which is not part of this project and is not rebuilt
 * here. A small in-memory server on the JDK's HTTP server, bound to 127.0.0.1, that lets the app's
 * code run: every answer is computed from what the app sends, through the app's own data classes
 * (app.selbefen.data) and game code (boards, words, points, coverage and bonuses).
 */
package app.selbefen.stub

import app.selbefen.data.BestBoard
import app.selbefen.data.Bonus
import app.selbefen.data.BoardKind
import app.selbefen.data.CurrentRound
import app.selbefen.data.DayStats
import app.selbefen.data.FoundWord
import app.selbefen.data.History
import app.selbefen.data.HistoryRound
import app.selbefen.data.Leaderboard
import app.selbefen.data.LeaderboardEntry
import app.selbefen.data.Lobby
import app.selbefen.data.NameIn
import app.selbefen.data.PlayerOut
import app.selbefen.data.PlayerStats
import app.selbefen.data.ResultPlayer
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults
import app.selbefen.data.RoundScore
import app.selbefen.data.RoundSummary
import app.selbefen.data.StatWord
import app.selbefen.data.WordsIn
import app.selbefen.data.WordsOut
import app.selbefen.game.BONUS_POINTS
import app.selbefen.game.BoardMaker
import app.selbefen.game.BoardOptions
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.GeneratedBoard
import app.selbefen.game.LETTER_VALUES
import app.selbefen.game.Richness
import app.selbefen.game.WordHash
import app.selbefen.game.WordList
import app.selbefen.game.bestOf
import app.selbefen.game.earnedBonuses
import app.selbefen.game.isAdjacent
import app.selbefen.game.scoreWord
import app.selbefen.game.tileCoverage
import app.selbefen.game.wordFor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** An error answer: [status] with a `{"detail": ...}` body. */
class HttpError(val status: Int, val detail: String, val retryAfter: Int? = null) : Exception(detail)

/**
 * Rounds follow [now] (seconds): each lasts [playSeconds] of play and then [resultsSeconds] of
 * results, ids count up from 1 and the kinds take turns. [port] 0 takes a free port.
 */
class GameServer(
    private val words: WordList,
    val playSeconds: Int = 90,
    val resultsSeconds: Int = 30,
    port: Int = 0,
    private val historyPage: Int = 20,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true }
    private val maker = BoardMaker()
    private val epoch = now()
    private val players = LinkedHashMap<Long, Player>()
    private val byToken = HashMap<String, Player>()
    private val rounds = LinkedHashMap<Long, Round>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    class Player(val id: Long, var name: String, val token: String)

    /** One player's part in a round: the accepted words with their paths. */
    class Entry(val player: Player, val full: Boolean) {
        val finds = LinkedHashMap<String, List<Int>>()
    }

    inner class Round(val id: Long) {
        val kind = KINDS[((id - 1) % KINDS.size).toInt()]
        val startsAt = epoch + (id - 1) * (playSeconds + resultsSeconds)
        val playEndsAt = startsAt + playSeconds
        val resultsEndsAt = playEndsAt + resultsSeconds
        val richness = when (kind) {
            BoardKind.RICH -> Richness.Rich
            BoardKind.LOADED -> Richness.Loaded
            else -> Richness.Normal
        }
        val salt: String = UUID.randomUUID().toString().take(8)
        val date: String = Instant.ofEpochMilli((startsAt * 1000).toLong()).atZone(ZoneOffset.UTC).toLocalDate().toString()

        /** Built on first use, from the build's word list, by the app's own board maker. */
        val generated: GeneratedBoard by lazy {
            maker.make(words, BoardOptions(superWord = kind == BoardKind.SUPER, richness = richness, highScoring = kind == BoardKind.SCORING))
        }
        val points: Map<String, Int> by lazy { generated.words.keys.associateWith { scoreWord(it) } }
        val entries = LinkedHashMap<Long, Entry>()

        fun playing(t: Double) = t < playEndsAt
        fun bonuses(e: Entry) = earnedBonuses(tileCoverage(e.finds.values))
        fun wordScore(e: Entry) = e.finds.keys.sumOf { points.getValue(it) }
        fun score(e: Entry) = wordScore(e) + bonuses(e).sumOf { BONUS_POINTS[it] ?: 0 }
        fun bestWord(e: Entry) = bestOf(e.finds.keys.toList()) { points.getValue(it) }
        fun ranked() = entries.values.sortedByDescending { score(it) }
        fun rankOf(e: Entry) = 1 + entries.values.count { score(it) > score(e) }

        fun resultPlayer(e: Entry) = ResultPlayer(
            playerId = e.player.id, name = e.player.name, score = score(e), wordScore = wordScore(e),
            bonusPoints = score(e) - wordScore(e), bonuses = bonuses(e), wordCount = e.finds.size,
            words = e.finds.keys.toList(), bestWord = bestWord(e), bestPoints = bestWord(e)?.let { points[it] } ?: 0,
        )
    }

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
    }

    override fun close() = http.stop(0)

    /** The round the clock is in now, created on first use. */
    @Synchronized
    fun currentRound(): Round = roundAt(now())

    @Synchronized
    fun player(id: Long): Player? = players[id]

    private fun roundAt(t: Double): Round {
        val id = floor((t - epoch) / (playSeconds + resultsSeconds)).toLong() + 1
        return rounds.getOrPut(id) { Round(id) }
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body, retryAfter) = try {
            Triple(200, route(exchange), null)
        } catch (e: HttpError) {
            Triple(e.status, detail(e.status, e.detail), e.retryAfter)
        } catch (e: Exception) {
            Triple(400, detail(400, e.message ?: e.toString()), null)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Validation errors come as a list of {msg}, as such servers send them; others as a string. */
    private fun detail(status: Int, text: String) = buildJsonObject {
        if (status == 422) putJsonArray("detail") { add(buildJsonObject { put("msg", text) }) } else put("detail", text)
    }.toString()

    @Synchronized
    private fun route(exchange: HttpExchange): String {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val body = exchange.requestBody.readBytes().decodeToString()
        if (method == "POST" && path == "/players") return register(parse(NameIn.serializer(), body).name)
        val me = exchange.requestHeaders.getFirst("X-Player-Token")?.let { byToken[it] }
            ?: throw HttpError(401, "Unknown player token")
        val t = now()
        val roundPath = Regex("/rounds/(\\d+)/(words|results)").matchEntire(path)
        return when {
            method == "PATCH" && path == "/players/me" -> {
                me.name = checkName(parse(NameIn.serializer(), body).name)
                encode(PlayerOut.serializer(), PlayerOut(me.id, me.name, me.token))
            }
            method == "GET" && path == "/round/current" -> encode(CurrentRound.serializer(), current(me, t))
            method == "POST" && roundPath?.groupValues?.get(2) == "words" ->
                encode(WordsOut.serializer(), submit(me, knownRound(roundPath.groupValues[1], t), parse(WordsIn.serializer(), body), t))
            method == "GET" && roundPath?.groupValues?.get(2) == "results" ->
                encode(RoundResults.serializer(), results(knownRound(roundPath.groupValues[1], t), t))
            method == "GET" && path == "/lobby" -> encode(Lobby.serializer(), lobby(me, t))
            method == "GET" && path == "/leaderboard/daily" ->
                encode(Leaderboard.serializer(), leaderboard(query["date"] ?: dateOf(t), t))
            method == "GET" && path == "/leaderboard/alltime" -> encode(Leaderboard.serializer(), leaderboard(null, t))
            method == "GET" && path == "/players/me/stats" ->
                encode(PlayerStats.serializer(), stats(me, query["full_only"] == "true", t))
            method == "GET" && path == "/players/me/history" ->
                encode(History.serializer(), history(me, query["before"]?.toLong(), t))
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun <T> parse(serializer: KSerializer<T>, body: String): T = json.decodeFromString(serializer, body)
    private fun <T> encode(serializer: KSerializer<T>, value: T): String = json.encodeToString(serializer, value)
    private fun dateOf(t: Double) = Instant.ofEpochMilli((t * 1000).toLong()).atZone(ZoneOffset.UTC).toLocalDate().toString()

    private fun checkName(name: String): String =
        name.trim().ifEmpty { throw HttpError(422, "Name can't be blank") }

    private fun register(name: String): String {
        val player = Player(players.size + 1L, checkName(name), UUID.randomUUID().toString())
        players[player.id] = player
        byToken[player.token] = player
        return encode(PlayerOut.serializer(), PlayerOut(player.id, player.name, player.token))
    }

    private fun knownRound(id: String, t: Double): Round =
        rounds[id.toLong()]?.takeIf { it.startsAt <= t } ?: throw HttpError(404, "No round $id")

    private fun current(me: Player, t: Double): CurrentRound {
        val r = roundAt(t)
        // Calling it during play joins the round; joining in its first tenth plays it in full.
        if (r.playing(t)) r.entries.getOrPut(me.id) { Entry(me, t < r.startsAt + playSeconds / 10.0) }
        val mine = r.entries[me.id]
        return CurrentRound(
            roundId = r.id, phase = if (r.playing(t)) "play" else "results", serverNow = t,
            startsAt = r.startsAt, playEndsAt = r.playEndsAt, resultsEndsAt = r.resultsEndsAt,
            playSeconds = playSeconds, resultsSeconds = resultsSeconds,
            board = r.generated.board, salt = r.salt,
            wordHashes = r.points.mapKeys { (word, _) -> WordHash.of(r.salt, word) },
            totalWords = r.points.size, bonusPoints = BONUS_POINTS,
            tileValues = if (r.kind == BoardKind.SCORING) LETTER_VALUES else emptyMap(),
            kind = r.kind, minWords = r.richness.minWords,
            superWordLength = r.generated.superWord?.length,
            superWordHash = r.generated.superWord?.let { WordHash.of(r.salt, it) },
            myWords = mine?.finds?.map { (w, p) -> FoundWord(w, r.points.getValue(w), p) }.orEmpty(),
            myBonuses = mine?.let { e -> r.bonuses(e).map { Bonus(it, BONUS_POINTS[it] ?: 0) } }.orEmpty(),
            myScore = mine?.let(r::score) ?: 0,
        )
    }

    private fun submit(me: Player, r: Round, finds: WordsIn, t: Double): WordsOut {
        if (!r.playing(t)) throw HttpError(410, "Round ${r.id} is over")
        val e = r.entries.getOrPut(me.id) { Entry(me, false) }
        val accepted = mutableListOf<FoundWord>()
        val rejected = mutableListOf<String>()
        for (find in finds.finds) {
            val path = find.path
            val spelled = path.all { it in r.generated.board.indices } && path.toSet().size == path.size &&
                path.zipWithNext().all { (a, b) -> isAdjacent(a, b) } && wordFor(r.generated.board, path) == find.word
            if (find.word in r.points && spelled) {
                // A word already accepted counts once.
                e.finds.putIfAbsent(find.word, path)
                accepted += FoundWord(find.word, r.points.getValue(find.word), e.finds.getValue(find.word))
            } else {
                rejected += find.word
            }
        }
        return WordsOut(
            accepted = accepted, rejected = rejected, wordScore = r.wordScore(e),
            bonuses = r.bonuses(e).map { Bonus(it, BONUS_POINTS[it] ?: 0) }, roundScore = r.score(e),
        )
    }

    private fun results(r: Round, t: Double): RoundResults {
        if (r.playing(t)) throw HttpError(425, "Results aren't ready", ceil(r.playEndsAt - t).toInt().coerceAtLeast(1))
        val rows = r.generated.words.map { (word, path) ->
            ResultWord(word, r.points.getValue(word), path, r.entries.values.filter { word in it.finds }.map { it.player.id })
        }.sortedWith(compareBy({ -it.points }, { it.word }))
        return RoundResults(
            roundId = r.id, board = r.generated.board, playEndsAt = r.playEndsAt, resultsEndsAt = r.resultsEndsAt,
            totalWords = rows.size, totalPoints = rows.sumOf { it.points }, words = rows,
            players = r.ranked().map(r::resultPlayer), kind = r.kind, superWord = r.generated.superWord,
        )
    }

    /** Rounds whose play has ended, oldest first. */
    private fun finished(t: Double) = rounds.values.filter { !it.playing(t) }

    private fun lobby(me: Player, t: Double): Lobby {
        val r = roundAt(t)
        val next = KINDS[(r.id % KINDS.size).toInt()]
        val last = finished(t).lastOrNull { it.entries.isNotEmpty() }?.let { lr ->
            val mine = lr.entries[me.id]
            RoundSummary(
                roundId = lr.id, totalWords = lr.points.size, playerCount = lr.entries.size,
                top = lr.ranked().take(3).map(lr::resultPlayer), me = mine?.let(lr::resultPlayer),
                myRank = mine?.let(lr::rankOf),
            )
        }
        val today = leaderboard(dateOf(t), t)
        val meToday = today.entries.firstOrNull { it.playerId == me.id }
        return Lobby(
            serverNow = t, roundId = r.id, kind = r.kind, nextKind = next,
            phase = if (r.playing(t)) "play" else "results", playEndsAt = r.playEndsAt,
            resultsEndsAt = r.resultsEndsAt, playSeconds = playSeconds, resultsSeconds = resultsSeconds,
            playersInRound = r.entries.size, bonusPoints = BONUS_POINTS, lastRound = last, today = today,
            meToday = meToday, myRankToday = meToday?.let { m -> 1 + today.entries.count { it.totalScore > m.totalScore } },
        )
    }

    /** One entry per player over the finished rounds of [date], or of all time when it is null. */
    private fun leaderboard(date: String?, t: Double): Leaderboard {
        val played = finished(t).filter { date == null || it.date == date }
            .flatMap { r -> r.entries.values.map { r to it } }
        val entries = played.groupBy { it.second.player }.map { (player, list) ->
            val best = list.mapNotNull { (r, e) -> r.bestWord(e)?.let { it to r.points.getValue(it) } }.maxByOrNull { it.second }
            LeaderboardEntry(
                playerId = player.id, name = player.name,
                totalScore = list.sumOf { (r, e) -> r.score(e) }, roundsPlayed = list.size,
                wordsFound = list.sumOf { it.second.finds.size },
                bestRound = list.maxOf { (r, e) -> r.score(e) },
                fullBoards = list.count { (r, e) -> FULL_BOARD in r.bonuses(e) },
                bestWord = best?.first, bestWordPoints = best?.second ?: 0,
            )
        }.sortedByDescending { it.totalScore }
        return Leaderboard(date ?: dateOf(t), entries)
    }

    /** The caller's finished rounds, newest first. */
    private fun myRounds(me: Player, t: Double) =
        finished(t).mapNotNull { r -> r.entries[me.id]?.let { r to it } }.reversed()

    private fun stats(me: Player, fullOnly: Boolean, t: Double): PlayerStats {
        val all = myRounds(me, t)
        val list = if (fullOnly) all.filter { it.second.full } else all
        val found = list.flatMap { (r, e) -> e.finds.keys.map { Triple(it, r.points.getValue(it), r) } }
        val totalPoints = list.sumOf { (r, e) -> r.score(e) }
        val wordPoints = list.sumOf { (r, e) -> r.wordScore(e) }
        fun statWord(f: Triple<String, Int, Round>) = StatWord(f.first, f.second, f.third.id, f.third.date)
        val bestRound = list.maxByOrNull { (r, e) -> r.score(e) }
        return PlayerStats(
            playerId = me.id, name = me.name, roundsPlayed = list.size, wordsFound = found.size,
            totalPoints = totalPoints, wordPoints = wordPoints, bonusPoints = totalPoints - wordPoints,
            fullBoards = list.count { (r, e) -> FULL_BOARD in r.bonuses(e) },
            averageScore = if (list.isEmpty()) 0.0 else totalPoints.toDouble() / list.size,
            averageWordPoints = if (found.isEmpty()) 0.0 else wordPoints.toDouble() / found.size,
            averageWordLength = if (found.isEmpty()) 0.0 else found.sumOf { it.first.length }.toDouble() / found.size,
            bestWord = found.maxWithOrNull(compareBy({ it.second }, { it.first.length }))?.let(::statWord),
            longestWord = found.maxWithOrNull(compareBy({ it.first.length }, { it.second }))?.let(::statWord),
            bestBoard = bestRound?.let { (r, e) ->
                BestBoard(r.id, r.date, r.kind, r.generated.board, r.score(e), e.finds.size, r.points.size)
            },
            days = list.groupBy { it.first.date }.map { (date, day) ->
                val scores = day.map { (r, e) -> r.score(e) }
                DayStats(date, day.size, scores.average(), scores.max())
            },
            recentRounds = list.take(10).map { (r, e) -> RoundScore(r.id, r.date, r.kind, r.score(e), e.finds.size, e.full) },
            fullOnly = fullOnly,
            partialRounds = all.count { !it.second.full },
        )
    }

    private fun history(me: Player, before: Long?, t: Double): History {
        val older = myRounds(me, t).filter { before == null || it.first.id < before }
        val page = older.take(historyPage).map { (r, e) ->
            HistoryRound(
                roundId = r.id, startsAt = r.startsAt, date = r.date, kind = r.kind, score = r.score(e),
                wordCount = e.finds.size, rank = r.rankOf(e), playerCount = r.entries.size, full = e.full,
                bestWord = r.bestWord(e), bestPoints = r.bestWord(e)?.let { r.points[it] } ?: 0,
            )
        }
        return History(page, if (older.size > historyPage) page.last().roundId else null)
    }

    companion object {
        /** The order in which board kinds take turns. */
        val KINDS = listOf(BoardKind.NORMAL, BoardKind.RICH, BoardKind.LOADED, BoardKind.SUPER, BoardKind.SCORING)
    }
}

/** Starts the stand-in alone: [port] [play seconds] [results seconds] [word list]. */
fun main(args: Array<String>) {
    val words = WordList.parse(File(args.getOrNull(3) ?: "target/android/assets/words.txt").readText())
    val server = GameServer(
        words,
        playSeconds = args.getOrNull(1)?.toInt() ?: 90,
        resultsSeconds = args.getOrNull(2)?.toInt() ?: 30,
        port = args.getOrNull(0)?.toInt() ?: 8080,
    )
    println("SelbeFen game server stand-in on ${server.url}")
    Thread.currentThread().join()
}
