/*
 * Player record whose playerId uses the player_id key, and whose token is null when the input
 * omits it.
 */
package app.selbefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerOut(
    @SerialName("player_id") val playerId: Long,
    val name: String,
    val token: String? = null,
)
