/*
 * Lobby screen state: fetched lobby, error text and seconds left.
 */
package app.selbefen.game

import app.selbefen.data.Lobby

data class LobbyState(
    val lobby: Lobby? = null,
    val error: String? = null,
    val secondsLeft: Int = 0,
)
