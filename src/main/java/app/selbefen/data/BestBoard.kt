package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A best board with its score and word counts. */
@Serializable
data class BestBoard(
    @SerialName("round_id") val roundId: Long,
    val date: String,
    val kind: String = BoardKind.NORMAL,
    val board: List<String>,
    val score: Int,
    @SerialName("word_count") val wordCount: Int,
    @SerialName("total_words") val totalWords: Int,
)
