/*
 * Serializable list of rounds whose next_before field maps to nextBefore, null when absent.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class History(val rounds: List<HistoryRound>, @SerialName("next_before") val nextBefore: Long? = null)
