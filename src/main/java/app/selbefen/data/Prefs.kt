/*
 * Keeps the player's session, the chosen server, a stats filter and the offline game settings in
 * one preferences DataStore. Reads go through a shared flow that swaps in empty preferences on an
 * IOException, so getters then return their fallback or null instead of failing. The session is a
 * live mapped flow, while the other getters take a single snapshot with first(). Each write runs
 * its own edit transaction, and a change of server URL also wipes the player identity in that same
 * transaction.
 */
package app.selbefen.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.selbefen.game.OfflineStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this file name, and every Prefs instance goes
 * through it regardless of which Context it was given.
 */
internal val Context.dataStore by preferencesDataStore(name = "selbefen")

class Prefs(private val context: Context) : OfflineStore {
    private object Keys {
        val serverUrl = stringPreferencesKey("server_url")
        val playerId = longPreferencesKey("player_id")
        val name = stringPreferencesKey("name")
        val token = stringPreferencesKey("token")
        val offlineTimer = intPreferencesKey("offline_timer_seconds")
        val offlineSuperWord = booleanPreferencesKey("offline_super_word")
        val offlineRichness = stringPreferencesKey("offline_richness")
        val statsFullOnly = booleanPreferencesKey("stats_full_only")
        val offlineHighScoring = booleanPreferencesKey("offline_high_scoring")

        /**
         * The mode is built into the key, so each mode has its own entry; for example, mode "solo"
         * is stored under "offline_best_v2_solo".
         */
        fun offlineBest(mode: String) = intPreferencesKey("offline_best_v2_$mode")
    }

    // Read errors fall back to empty preferences; anything else is rethrown.
    private val data: Flow<Preferences> = context.dataStore.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }

    // Missing player fields stay null, and only serverUrl has a built-in default. The flow emits
    // again after any edit to this DataStore, not only after edits to session keys.
    val session: Flow<Session> = data
        .map { prefs ->
            Session(
                serverUrl = prefs[Keys.serverUrl] ?: "https://s1.selbefen.example/selbefen",
                playerId = prefs[Keys.playerId],
                name = prefs[Keys.name],
                token = prefs[Keys.token],
            )
        }

    // All three values are written in one transaction, so session collectors never see a partly
    // saved player.
    suspend fun savePlayer(id: Long, name: String, token: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.playerId] = id
            prefs[Keys.name] = name
            prefs[Keys.token] = token
        }
    }

    suspend fun saveName(name: String) {
        context.dataStore.edit { it[Keys.name] = name }
    }

    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { prefs ->
            if (prefs[Keys.serverUrl] != url) clearPlayer(prefs)
            prefs[Keys.serverUrl] = url
        }
    }

    suspend fun clearPlayer() {
        context.dataStore.edit { clearPlayer(it) }
    }

    // This non-suspending helper works on the MutablePreferences of an edit that is already
    // running, so it can share that transaction. It leaves the server URL and all settings alone.
    private fun clearPlayer(prefs: MutablePreferences) {
        prefs.remove(Keys.playerId)
        prefs.remove(Keys.name)
        prefs.remove(Keys.token)
    }

    /** Whether stats count only full games; false when unset. */
    suspend fun statsFullOnly(): Boolean = data.first()[Keys.statsFullOnly] ?: false

    suspend fun saveStatsFullOnly(enabled: Boolean) {
        context.dataStore.edit { it[Keys.statsFullOnly] = enabled }
    }

    /** Offline round timer in seconds, or null if unset. */
    override suspend fun offlineTimer(): Int? = data.first()[Keys.offlineTimer]

    // The value is stored as given, with no range check.
    override suspend fun saveOfflineTimer(seconds: Int) {
        context.dataStore.edit { it[Keys.offlineTimer] = seconds }
    }

    /** Offline Super Word Bonus setting, or null if unset. */
    override suspend fun offlineSuperWord(): Boolean? = data.first()[Keys.offlineSuperWord]

    override suspend fun saveOfflineSuperWord(enabled: Boolean) {
        context.dataStore.edit { it[Keys.offlineSuperWord] = enabled }
    }

    /** Offline richness setting name, or null if unset. */
    override suspend fun offlineRichness(): String? = data.first()[Keys.offlineRichness]

    // The name is stored as raw text and is not checked against any known richness value.
    override suspend fun saveOfflineRichness(name: String) {
        context.dataStore.edit { it[Keys.offlineRichness] = name }
    }

    /** Offline high-scoring setting, or null if unset. */
    override suspend fun offlineHighScoring(): Boolean? = data.first()[Keys.offlineHighScoring]

    override suspend fun saveOfflineHighScoring(enabled: Boolean) {
        context.dataStore.edit { it[Keys.offlineHighScoring] = enabled }
    }

    /** Best offline score for a mode, or null if none is saved. */
    override suspend fun offlineBest(mode: String): Int? = data.first()[Keys.offlineBest(mode)]

    // The score always overwrites the stored value and is not compared with the current best.
    override suspend fun saveOfflineBest(mode: String, score: Int) {
        context.dataStore.edit { it[Keys.offlineBest(mode)] = score }
    }
}
