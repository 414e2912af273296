package app.selbefen.game

/** The persistence solo play needs. */
interface OfflineStore {
    /** Best solo round score for [mode]. */
    suspend fun offlineBest(mode: String): Int?
    /**
     * Replaces the stored best for [mode]; this does not compare with the old value.
     */
    suspend fun saveOfflineBest(mode: String, score: Int)

    suspend fun offlineTimer(): Int?
    suspend fun saveOfflineTimer(seconds: Int)

    suspend fun offlineRichness(): String?
    suspend fun saveOfflineRichness(name: String)

    suspend fun offlineSuperWord(): Boolean?
    suspend fun saveOfflineSuperWord(enabled: Boolean)

    /** Null unless an implementation stores a value. */
    suspend fun offlineHighScoring(): Boolean? = null
    /**
     * The default stores nothing, so offlineHighScoring stays null unless both are overridden.
     */
    suspend fun saveOfflineHighScoring(enabled: Boolean) {}
}
