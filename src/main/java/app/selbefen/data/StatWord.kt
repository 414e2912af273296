package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One scored word with the round it came from and its date. */
@Serializable
data class StatWord(
    val word: String,
    val points: Int,
    @SerialName("round_id") val roundId: Long,
    val date: String,
)
