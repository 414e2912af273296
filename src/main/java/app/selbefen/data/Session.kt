package app.selbefen.data

/**
 * Where the server lives and the identity it knows this install by.
 */
data class Session(
    val serverUrl: String,
    val playerId: Long?,
    val name: String?,
    val token: String?,
) {
    /**
     * True only when id, name and token are all set; partial counts unregistered.
     */
    val isRegistered: Boolean get() = playerId != null && name != null && token != null
}
