/*
 * Serializable summary of a round's results: word and player totals, a top list of players, and an
 * optional me entry with its rank.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * me and myRank default to null, so JSON without them still decodes.
 */
@Serializable
data class RoundSummary(
    @SerialName("round_id") val roundId: Long,
    @SerialName("total_words") val totalWords: Int,
    @SerialName("player_count") val playerCount: Int,
    val top: List<ResultPlayer>,
    val me: ResultPlayer? = null,
    @SerialName("my_rank") val myRank: Int? = null,
)
