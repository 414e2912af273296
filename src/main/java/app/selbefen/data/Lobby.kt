/*
 * Describes one lobby snapshot decoded from server JSON: the current round, its phase and timing,
 * bonus points, the last round and today's leaderboard, with snake_case keys mapped to Kotlin
 * names.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys that have defaults may be absent from the JSON; a missing phase, timing field or today
 * leaderboard makes decoding fail.
 */
@Serializable
data class Lobby(
    @SerialName("server_now") val serverNow: Double,
    @SerialName("round_id") val roundId: Long,
    val kind: String = BoardKind.NORMAL,
    @SerialName("next_kind") val nextKind: String = BoardKind.NORMAL,
    val phase: String,
    @SerialName("play_ends_at") val playEndsAt: Double,
    @SerialName("results_ends_at") val resultsEndsAt: Double,
    @SerialName("play_seconds") val playSeconds: Int,
    @SerialName("results_seconds") val resultsSeconds: Int,
    @SerialName("players_in_round") val playersInRound: Int,
    @SerialName("bonus_points") val bonusPoints: Map<String, Int> = emptyMap(),
    @SerialName("last_round") val lastRound: RoundSummary? = null,
    val today: Leaderboard,
    @SerialName("me_today") val meToday: LeaderboardEntry? = null,
    @SerialName("my_rank_today") val myRankToday: Int? = null
) {
    /**
     * This is an exact, case-sensitive match, so any other phase value gives false.
     */
    val isPlaying: Boolean get() = phase == "play"
}
