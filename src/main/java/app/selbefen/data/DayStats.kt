/*
 * Serializable per-date record of round count, average score and best score, whose two score
 * fields use snake_case keys when serialized.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DayStats(
    val date: String,
    val rounds: Int,
    @SerialName("average_score") val averageScore: Double,
    @SerialName("best_score") val bestScore: Int,
)
