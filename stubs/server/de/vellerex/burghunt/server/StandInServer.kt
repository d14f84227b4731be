// Stand-in für den Burghunt-Spielserver: schlichte Buchführung für Tests und Entwicklung,
// NICHT der echte Server. HTTP und WebSocket laufen über OkHttps mockwebserver3.
package de.vellerex.burghunt.server

import de.vellerex.burghunt.shared.protocol.*
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import mockwebserver3.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Antwort auf `GET /api/games/by-code/{code}`. */
@Serializable
private data class GameIdResponse(val gameId: String)

/**
 * Stand-in-Server auf 127.0.0.1: REST unter /api, WebSocket unter /ws.
 * `StandInServer().apply { start() }` und danach [url]; [close] beendet alles.
 */
class StandInServer : AutoCloseable {
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "burghunt-standin-timer").apply { isDaemon = true }
    }
    private val store = GameStore(timer)
    @Volatile private var server = MockWebServer()
    @Volatile private var port = -1

    /** z. B. `http://127.0.0.1:8080`; erst nach [start] gültig. */
    val url: String
        get() {
            check(port >= 0) { "Server nicht gestartet" }
            return "http://127.0.0.1:$port"
        }

    /** Startet auf [port] (0 = irgendein freier). */
    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
    }

    /** Netz weg (für Verbindungstests): Sockets und Port zu, die Spiele bleiben; [start] mit demselben Port bringt ihn zurück. */
    fun goAway() {
        server.close()
        server = MockWebServer()
    }

    override fun close() {
        store.closeAll()
        server.close()
        timer.shutdownNow()
    }

    // ---------- HTTP ----------

    private fun route(r: RecordedRequest): MockResponse {
        // mockwebserver3 schreibt jede Anfrage mit; hier läuft er lange, also Mitschnitt leeren.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val s = r.url.pathSegments.filter { it.isNotEmpty() }
        val m = r.method
        return try {
            when {
                m == "GET" && s == listOf("ws") -> upgrade(r)
                m == "GET" && s == listOf("api", "version") ->
                    json(VersionInfo.serializer(), VersionInfo(PROTOCOL_VERSION, MIN_PROTOCOL_VERSION))
                m == "POST" && s == listOf("api", "games") ->
                    json(CreateGameResponse.serializer(), store.create(body(r, CreateGameRequest.serializer())))
                m == "POST" && s == listOf("api", "join") ->
                    json(JoinResponse.serializer(), store.join(body(r, JoinRequest.serializer())))
                m == "GET" && s.size == 4 && s.subList(0, 3) == listOf("api", "games", "by-code") ->
                    json(GameIdResponse.serializer(), GameIdResponse(store.byCode(s[3]).id))
                m == "POST" && s.size == 4 && s[0] == "api" && s[1] == "games" && s[3] == "takeover" ->
                    json(JoinResponse.serializer(), store.takeover(s[2], body(r, TakeoverRequest.serializer())))
                m == "DELETE" && s.size == 3 && s[0] == "api" && s[1] == "games" -> {
                    val auth = r.headers["Authorization"]?.trim()
                    store.delete(s[2], auth?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim())
                    MockResponse.Builder().code(204).build()
                }
                else -> refuse("NOT_FOUND", "Unbekannte Adresse", 404)
            }
        } catch (e: Refusal) {
            apiError(e.status, e.code, e.message)
        } catch (e: Exception) {
            System.err.println("Stand-in: ${r.method} ${r.url.encodedPath}: $e")
            apiError(500, "INTERNAL", "Interner Fehler im Stand-in-Server")
        }
    }

    private fun <T> body(r: RecordedRequest, ser: KSerializer<T>): T =
        runCatching { burghuntJson.decodeFromString(ser, r.body?.utf8() ?: "") }
            .getOrElse { refuse("BAD_REQUEST", "Anfrage nicht lesbar") }

    private fun <T> json(ser: KSerializer<T>, value: T, code: Int = 200) = MockResponse.Builder()
        .code(code)
        .addHeader("Content-Type", "application/json; charset=utf-8")
        .body(burghuntJson.encodeToString(ser, value))
        .build()

    private fun apiError(status: Int, code: String, message: String) = json(ApiError.serializer(), ApiError(code, message), status)

    private fun upgrade(r: RecordedRequest): MockResponse {
        if (!r.headers["Upgrade"].equals("websocket", ignoreCase = true)) refuse("BAD_REQUEST", "Nur WebSocket")
        return MockResponse.Builder().webSocketUpgrade(Link()).build()
    }

    // ---------- WebSocket ----------

    /** Ein Listener pro Verbindung. */
    private inner class Link : WebSocketListener() {
        val conn = Conn()

        override fun onOpen(webSocket: WebSocket, response: Response) { conn.ws = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            conn.ws = webSocket
            val now = System.currentTimeMillis()
            val el = runCatching { burghuntJson.parseToJsonElement(text) }.getOrNull()
            val type = (el as? JsonObject)?.get("type")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
            val msg = el?.let { runCatching { burghuntJson.decodeFromJsonElement(ClientMessage.serializer(), it) }.getOrNull() }
            if (msg == null || type == null) return conn.send(ErrorMessage("BAD_MESSAGE", "Nachricht nicht verstanden"))
            if (msg is Hello) return hello(msg, now)
            val game = conn.game ?: return fatal("NO_HELLO", "Bitte zuerst anmelden (hello)")
            synchronized(game) {
                if (game.gone) return
                val p = conn.playerId?.let(game.players::get) ?: return
                try {
                    game.broadcast(game.handle(p, type, msg, now), now = now)
                } catch (e: Refusal) {
                    conn.send(ErrorMessage(e.code, e.message))
                } catch (e: Exception) { // Fehler im Stand-in, nicht beim Client
                    System.err.println("Stand-in: $type: $e")
                    conn.send(ErrorMessage("INTERNAL", "Interner Fehler im Stand-in-Server"))
                }
            }
        }

        private fun hello(h: Hello, now: Long) {
            if (h.protocolVersion < MIN_PROTOCOL_VERSION) return fatal("APP_TOO_OLD", "Diese App ist zu alt – bitte aktualisieren")
            val (game, p) = store.byToken(h.token) ?: return fatal("UNKNOWN_TOKEN", "Unbekannter Zugang – das Spiel gibt es nicht mehr")
            leave()
            synchronized(game) {
                if (game.gone || p.id !in game.players) return fatal("UNKNOWN_TOKEN", "Unbekannter Zugang – das Spiel gibt es nicht mehr")
                conn.game = game
                conn.playerId = p.id
                game.conns += conn
                conn.send(Welcome(p.id, game.id, p.isAdmin, now))
                game.broadcast(now = now) // game + view für alle (Online-Status beim Admin)
            }
        }

        private fun fatal(code: String, message: String) {
            conn.send(ErrorMessage(code, message))
            conn.close(1008, code)
        }

        /** Verbindung aus ihrem Spiel austragen; die anderen sehen den neuen Online-Status. */
        private fun leave() {
            val game = conn.game ?: return
            synchronized(game) {
                if (game.conns.remove(conn) && !game.gone) game.broadcast()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()
    }

    companion object {
        const val PROTOCOL_VERSION = 1
        const val MIN_PROTOCOL_VERSION = 1
    }
}
