/*
 * Persists the server URL, the joined game session, the last player name and a chosen offline area
 * in one preferences DataStore, and exposes each as a Flow that re-emits whenever the store
 * changes. Every writer runs a single atomic edit on that store, and every reader maps the same
 * data stream, so one save reaches all flows at once. The session is rebuilt from separate keys
 * and only exists once its required keys are all stored.
 */
package de.vellerex.burghunt.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// One generic preferences DataStore instance.
private val Context.store by preferencesDataStore("burghunt")

/** Persistent storage for server URL + active session + last player name. */
class Settings(
    private val context: Context,
) {
    /** Server-URL: gespeichert oder der Default. */
    val serverUrl: Flow<String> = context.store.data.map { it[K.server] ?: "https://server.example" }
    // Emits null until gameId, playerId and token are all stored, and again after clearSession.
    val session: Flow<Session?> = context.store.data.map { it.toSession() }
    val lastName: Flow<String> = context.store.data.map { it[K.name] ?: "" }
    /** Gewählter Offline-Bereich; null = keiner gesetzt. */
    val offlineArea: Flow<String?> = context.store.data.map { it[K.offlineArea] }

    // These strings are the stored key names, so renaming one makes previously saved values
    // unreadable.
    private object K {
        val server = stringPreferencesKey("server_url")
        val gameId = stringPreferencesKey("game_id")
        val playerId = stringPreferencesKey("player_id")
        val token = stringPreferencesKey("token")
        val isAdmin = booleanPreferencesKey("is_admin")
        val joinCode = stringPreferencesKey("join_code")
        val adminPin = stringPreferencesKey("admin_pin")
        val name = stringPreferencesKey("player_name")
        val offlineArea = stringPreferencesKey("offline_area")
    }

    // Any one of the three required keys missing yields null, so a partly written session never
    // surfaces as a Session.
    private fun Preferences.toSession(): Session? {
        val gameId = this[K.gameId] ?: return null
        val playerId = this[K.playerId] ?: return null
        val token = this[K.token] ?: return null
        return Session(
            // Fallback, falls noch nie ein Server gesetzt wurde.
            serverUrl = this[K.server] ?: "https://server.example",
            gameId = gameId,
            playerId = playerId,
            token = token,
            isAdmin = this[K.isAdmin] ?: false,
            joinCode = this[K.joinCode],
            adminPin = this[K.adminPin],
            playerName = this[K.name] ?: "",
        )
    }

    // Reads only the first emission, which gives a one-shot value instead of a subscription.
    suspend fun currentServer(): String = serverUrl.first()

    suspend fun setServerUrl(url: String) {
        // Whitespace and every trailing slash are stripped, so "  host/api//  " is stored as
        // "host/api".
        context.store.edit { it[K.server] = url.trim().trimEnd('/') }
    }

    // Also overwrites the stored server URL and player name with the session's values.
    suspend fun save(s: Session) {
        context.store.edit { prefs ->
            prefs[K.server] = s.serverUrl
            prefs[K.gameId] = s.gameId
            prefs[K.playerId] = s.playerId
            prefs[K.token] = s.token
            prefs[K.isAdmin] = s.isAdmin
            // Null optional fields remove their key so values from an earlier session do not
            // reappear in the next one.
            if (s.joinCode != null) prefs[K.joinCode] = s.joinCode else prefs.remove(K.joinCode)
            if (s.adminPin != null) prefs[K.adminPin] = s.adminPin else prefs.remove(K.adminPin)
            prefs[K.name] = s.playerName
        }
    }

    // The server URL, player name and offline area are kept, so lastName still returns the
    // previous name after leaving a game.
    suspend fun clearSession() {
        context.store.edit { prefs ->
            prefs.remove(K.gameId); prefs.remove(K.playerId); prefs.remove(K.token)
            prefs.remove(K.isAdmin); prefs.remove(K.joinCode); prefs.remove(K.adminPin)
        }
    }

    // Nothing in this class clears the area once it is set; it can only be replaced.
    suspend fun setOfflineArea(key: String) {
        context.store.edit { it[K.offlineArea] = key }
    }
}
