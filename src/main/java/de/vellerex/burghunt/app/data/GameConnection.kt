package de.vellerex.burghunt.app.data

import android.util.Log
import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.protocol.ClientMessage
import de.vellerex.burghunt.shared.protocol.ErrorMessage
import de.vellerex.burghunt.shared.protocol.Fixes
import de.vellerex.burghunt.shared.protocol.Hello
import de.vellerex.burghunt.shared.protocol.ServerMessage
import de.vellerex.burghunt.shared.protocol.burghuntJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket-Verbindung zum Server mit einem Puffer für noch nicht gesendete Fixes.
 *
 * Verbindet nach einem Abbruch mit gestaffelter Wartezeit neu (bis 15 s). Ein [FATAL]-Code
 * beendet die Wiederverbindung.
 * Alle Zustandseingriffe (`wanted`, `socket`, `online`, `attempt`, `reconnectJob`, `outbox`)
 * werden unter [lock] gelesen/geschrieben – `lost` läuft auf OkHttp-Callback-Threads,
 * der Reconnect in einer Coroutine.
 */
class GameConnection(
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val onMessage: (ServerMessage) -> Unit,
    private val onState: (ConnState) -> Unit,
) {
    private val lock = Any()
    private val outbox = ArrayDeque<Fix>()
    private var socket: WebSocket? = null
    /** Gewünschte Verbindung (serverUrl, token); null = getrennt. */
    private var wanted: Pair<String, String>? = null
    private var online = false
    private var attempt = 0
    private var reconnectJob: Job? = null

    fun start(serverUrl: String, token: String) = synchronized(lock) {
        val want = serverUrl to token
        // Same URL and token with a live socket or a pending retry is a no-op, so repeated calls
        // do not reset the backoff.
        if (wanted == want) {
            // Schon verbunden ODER ein Reconnect geplant: nicht stören.
            if (socket != null || reconnectJob?.isActive == true) return
        }
        // The outbox is kept here, so buffered fixes are flushed on the new connection; only
        // stop() discards them.
        stopLocked()
        wanted = want
        attempt = 0
        connectLocked()
    }

    fun stop() = synchronized(lock) {
        wanted = null
        stopLocked()
        outbox.clear()
    }

    /** Bricht Reconnect und Socket ab und meldet OFFLINE. */
    private fun stopLocked() {
        reconnectJob?.cancel()
        reconnectJob = null
        // Clearing socket right after close makes the later onClosed callback fail the identity
        // check in lost().
        socket?.close(1000, "bye")
        socket = null
        online = false
        onState(ConnState.OFFLINE)
    }

    private fun connectLocked() {
        val (serverUrl, token) = wanted ?: return
        onState(ConnState.CONNECTING)
        val url = serverUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"
        socket = http.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(lock) {
                        // Nur der aktuelle Socket zählt – ein von stopLocked/lost
                        // getrennter Nachzügler darf keinen Hello senden.
                        if (socket !== webSocket) return
                        // Hello goes out before the flush, so it precedes any buffered fixes on
                        // the wire.
                        webSocket.send(encode(Hello(token, 1, "0.1.0")))
                        online = true
                        // Backoff resets only after a successful open, so consecutive failures
                        // keep growing the wait.
                        attempt = 0
                        flushLocked()
                    }
                    onState(ConnState.ONLINE)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Ein kaputtes Serverpaket darf die App nicht killen.
                    val msg = runCatching {
                        // Unparseable frames are dropped without reaching onMessage.
                        burghuntJson.decodeFromString(ServerMessage.serializer(), text)
                    }.getOrNull() ?: return

                    if (msg is ErrorMessage && msg.code in FATAL) {
                        // Without a wanted target, the next close or failure reports OFFLINE and
                        // schedules no retry.
                        synchronized(lock) { wanted = null }
                    }
                    onMessage(msg)
                }

                // Schließt der Server, muss die App antworten – erst dann kommt onClosed.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    lost(webSocket)
                }

                // Nur die Exception-Klasse loggen, nie die Meldung.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.d("Burghunt", "WebSocket: ${t.javaClass.simpleName}")
                    lost(webSocket)
                }
            }
        )
    }

    private fun lost(ws: WebSocket) {
        synchronized(lock) {
            // Nur der aktuelle Socket zählt: Meldungen bereits ersetzter Sockets
            // dürfen keinen zweiten Reconnect auslösen.
            if (socket !== ws) return
            socket = null
            online = false
            if (wanted == null) {
                onState(ConnState.OFFLINE)
                return
            }
            // Attempts 0 to 4 wait 1, 2, 4, 8 and 15 s; every later attempt waits 15 s.
            val wait = RETRY_MS[attempt.coerceAtMost(RETRY_MS.lastIndex)]
            attempt += 1
            reconnectJob = scope.launch {
                delay(wait)
                synchronized(lock) {
                    // Recheck after the delay, because stop() or start() may have run meanwhile.
                    if (socket == null && wanted != null) connectLocked()
                }
            }
        }
        // Reached only when a retry was scheduled; reported after releasing the lock.
        onState(ConnState.CONNECTING)
    }

    /** True, wenn die Nachricht gerade auf den Draht ging. */
    fun send(m: ClientMessage): Boolean =
        synchronized(lock) { online && socket?.send(encode(m)) == true }

    /** Fix in den Resume-Puffer legen (höchstens [MAX_OUTBOX], älteste fallen raus)
     *  und, falls online, sofort senden. */
    fun sendFix(fix: Fix) {
        synchronized(lock) {
            outbox.addLast(fix)
            // Adding the 501st fix drops the oldest, keeping at most 500.
            while (outbox.size > MAX_OUTBOX) outbox.removeFirst()
            if (online) flushLocked()
        }
    }

    /** Bis 100 Fixes pro Frame; scheitert der Send, bleiben sie im Puffer für den nächsten Online-Moment. */
    private fun flushLocked() {
        val ws = socket ?: return
        while (outbox.isNotEmpty()) {
            val batch = outbox.take(100)
            // Fixes leave the queue only after send accepted the frame; for example, 250 fixes go
            // out as 100, 100 and 50.
            if (!ws.send(encode(Fixes(batch)))) return
            repeat(batch.size) { outbox.removeFirst() }
        }
    }

    val pendingFixes: Int
        get() = synchronized(lock) { outbox.size }

    private fun encode(m: ClientMessage) = burghuntJson.encodeToString(ClientMessage.serializer(), m)

    companion object {
        private const val MAX_OUTBOX = 500
        private val RETRY_MS = longArrayOf(1000, 2000, 4000, 8000, 15000)
        val FATAL = setOf("UNKNOWN_TOKEN", "REMOVED", "APP_TOO_OLD")
    }
}
