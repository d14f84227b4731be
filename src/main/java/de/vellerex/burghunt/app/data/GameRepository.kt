/*
 * Holds the client's view of one game as flows and keeps a single server connection in step with
 * the stored session. The init collector starts the connection for each non-null session from
 * settings; on null it stops the connection and clears info and view. Incoming server messages are
 * routed by type into state flows (info, view, fatal) or buffered shared flows (events, errors).
 * Welcome and view messages also update the server clock offset. The create, join and takeover
 * calls only call the API and save a session through settings, so the connection starts once that
 * session comes through the collector.
 */
package de.vellerex.burghunt.app.data

import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.protocol.ClientMessage
import de.vellerex.burghunt.shared.protocol.ErrorMessage
import de.vellerex.burghunt.shared.protocol.EventMessage
import de.vellerex.burghunt.shared.protocol.GameEventDto
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.GameInfoMessage
import de.vellerex.burghunt.shared.protocol.PlayerView
import de.vellerex.burghunt.shared.protocol.ServerMessage
import de.vellerex.burghunt.shared.protocol.ViewMessage
import de.vellerex.burghunt.shared.protocol.Welcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Bündelt Session, Verbindung und empfangenen Spielstand.
 */
class GameRepository(
    private val settings: Settings,
    private val api: Api,
    http: OkHttpClient,
    private val scope: CoroutineScope,
) {
    /**
     * Mirrors settings.session as collected in init; null means no active game.
     */
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _conn = MutableStateFlow(ConnState.OFFLINE)
    val conn: StateFlow<ConnState> = _conn.asStateFlow()

    private val _info = MutableStateFlow<GameInfo?>(null)
    val info: StateFlow<GameInfo?> = _info.asStateFlow()

    private val _view = MutableStateFlow<PlayerView?>(null)
    val view: StateFlow<PlayerView?> = _view.asStateFlow()

    /**
     * With no replay, tryEmit hands each event to current collectors and buffers up to 32 for slow
     * ones; an event arriving while that buffer is full, or with no collector, is lost.
     */
    private val _events = MutableSharedFlow<GameEventDto>(extraBufferCapacity = 32)
    val events: SharedFlow<GameEventDto> = _events

    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = _errors

    /**
     * Stays set until createGame, joinGame, takeover or leave reset it.
     */
    private val _fatal = MutableStateFlow<ErrorMessage?>(null)
    val fatal: StateFlow<ErrorMessage?> = _fatal.asStateFlow()

    /** Letzter selbst gemeldeter Fix. */
    private val _lastLocalFix = MutableStateFlow<Fix?>(null)
    val lastLocalFix: StateFlow<Fix?> = _lastLocalFix.asStateFlow()

    /** Serverzeit minus Geräteuhr; es gilt das Maximum der letzten zehn Messungen. */
    @Volatile
    var serverOffsetMs: Long = 0
        private set
    /**
     * Holds at most ten samples and is only touched inside synchronized(offsets).
     */
    private val offsets = ArrayDeque<Long>()

    /**
     * Example: device clock 1 000 000 and offset 250 give 1 000 250.
     */
    fun serverNow(): Long = System.currentTimeMillis() + serverOffsetMs

    private val connection: GameConnection = GameConnection(
        http = http,
        scope = scope,
        onMessage = ::onServerMessage,
        onState = { _conn.value = it },
    )

    val pendingFixes: Int get() = connection.pendingFixes

    init {
        scope.launch {
            settings.session.collectLatest { s ->
                _session.value = s
                if (s == null) {
                    connection.stop()
                    _info.value = null
                    _view.value = null
                } else {
                    // Called again for every new non-null session value, with that session's URL
                    // and token.
                    connection.start(s.serverUrl, s.token)
                }
            }
        }
    }

    private fun onServerMessage(m: ServerMessage) {
        when (m) {
            is Welcome -> recordOffset(m.serverTimeMs)
            is GameInfoMessage -> _info.value = m.info
            is ViewMessage -> {
                recordOffset(m.view.serverTimeMs)
                _view.value = m.view
            }
            is EventMessage -> _events.tryEmit(m.event)
            is ErrorMessage -> {
                // Errors whose code is in the fatal set are kept in fatal. Others go to errors as
                // plain text, at most eight buffered.
                if (m.code in GameConnection.FATAL) _fatal.value = m
                else _errors.tryEmit(m.message)
            }
        }
    }

    private fun recordOffset(serverMs: Long) {
        synchronized(offsets) {
            // The sample is taken on receipt, so network delay makes it too small. Taking the
            // maximum favours the least delayed sample. Example: server 10 000 received at device
            // 9 800 gives +200; samples 200, 150 and 180 yield 200.
            offsets.addLast(serverMs - System.currentTimeMillis())
            while (offsets.size > 10) offsets.removeFirst()
            // Never empty here, because a sample was just added.
            serverOffsetMs = offsets.max()
        }
    }

    fun send(m: ClientMessage) {
        // A false result from the connection becomes a user-facing error text rather than an
        // exception.
        if (!connection.send(m)) _errors.tryEmit("Keine Verbindung. Bitte gleich noch mal versuchen.")
    }

    fun reportFix(fix: Fix) {
        // Updated before sending, so it shows the fix even if it is still waiting in pendingFixes.
        _lastLocalFix.value = fix
        connection.sendFix(fix)
    }

    /** Spiel anlegen und die Sitzung mit Token, Code und PIN speichern. */
    suspend fun createGame(serverUrl: String, gameName: String, playerName: String) {
        val r = api.createGame(serverUrl, gameName, playerName)
        // Reached only if the API call did not throw, so a failed attempt keeps the old fatal
        // error and session.
        _fatal.value = null
        settings.save(
            Session(
                serverUrl = serverUrl,
                gameId = r.gameId,
                playerId = r.playerId,
                token = r.token,
                isAdmin = true,
                joinCode = r.joinCode,
                adminPin = r.adminPin,
                playerName = playerName,
            ),
        )
    }

    suspend fun joinGame(serverUrl: String, code: String, playerName: String) {
        val r = api.join(serverUrl, code, playerName)
        _fatal.value = null
        settings.save(
            Session(
                serverUrl = serverUrl,
                gameId = r.gameId,
                playerId = r.playerId,
                token = r.token,
                isAdmin = false,
                joinCode = code.uppercase(),
                adminPin = null,
                playerName = playerName,
            ),
        )
    }

    /** PIN-Übernahme als Admin auf diesem Gerät. */
    suspend fun takeover(serverUrl: String, code: String, pin: String, playerName: String) {
        val r = api.takeover(serverUrl, code, pin, playerName)
        _fatal.value = null
        settings.save(
            Session(
                serverUrl = serverUrl,
                gameId = r.gameId,
                playerId = r.playerId,
                token = r.token,
                isAdmin = true,
                joinCode = code.uppercase(),
                adminPin = pin,
                playerName = playerName,
            ),
        )
    }

    suspend fun deleteGameOnServer() {
        // Without a session nothing is deleted.
        val s = _session.value ?: return
        api.deleteGame(s.serverUrl, s.gameId, s.token)
        // Runs only after deleteGame returns normally; a throwing call keeps the session.
        leave()
    }

    /** Spiel verlassen oder beendet: Sitzung vergessen, Verbindung schließen. */
    suspend fun leave() {
        connection.stop()
        settings.clearSession()
        _fatal.value = null
    }

    fun reconnect() {
        // Restarts with the current session's URL and token; does nothing when there is no
        // session.
        _session.value?.let { connection.start(it.serverUrl, it.token) }
    }
}
