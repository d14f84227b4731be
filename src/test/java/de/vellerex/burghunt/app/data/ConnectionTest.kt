/*
 * Tests reconnect behaviour at two levels. The upper tests drive the app's repository against a
 * StandInServer that can be taken down and restarted on the same port. The lower tests build a
 * GameConnection directly against a MockWebServer whose dispatcher serves a scripted list of
 * responses. Every server and OtherDevice goes through closing() and is closed in reverse order
 * after each test. The dispatcher logs request times in arrivals, and the scripted WebSocket
 * decodes client frames into frames. This lets backoff timing, the batching of buffered positions
 * and the handling of error codes be checked from what reaches the wire.
 */
package de.vellerex.burghunt.app.data

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.vellerex.burghunt.app.MainActivity
import de.vellerex.burghunt.app.OtherDevice
import de.vellerex.burghunt.app.StandIn
import de.vellerex.burghunt.app.await
import de.vellerex.burghunt.server.StandInServer
import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.protocol.*
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Verbindungs-Jobs (Server weg und wieder da, fatale und andere Fehler) durch die App gegen den
 * Platzhalter-Server; darunter die Regeln von [GameConnection]/[GameRepository] gegen mockwebserver3.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConnectionTest {
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the container of the app the StandIn rule set up for the current
     * test.
     */
    private val c get() = standIn.app.container
    /**
     * Resources opened during a test, in opening order; filled by closing().
     */
    private val closing = mutableListOf<AutoCloseable>()

    /**
     * Reversed, so later resources close first, e.g. an OtherDevice before the server it talks to.
     */
    @After
    fun closeAll() = closing.reversed().forEach { it.close() }

    private fun <T : AutoCloseable> T.closing() = also { closing += it }
    /** Auf festem Port (SO_REUSEADDR): startet nach [StandInServer.goAway] dort wieder. */
    private fun server() = StandInServer().apply { start(ServerSocket(0).use { it.localPort }) }.closing()

    /**
     * Polls the condition every 20 ms on the test thread and fails with a timeout after 15 s.
     */
    private fun waitFor(ok: () -> Boolean) = runBlocking { withTimeout(15_000) { while (!ok()) delay(20) } }
    /**
     * Only the most recent toast counts, so an earlier toast with other text never satisfies the
     * wait.
     */
    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    // ---------- Jobs durch die App ----------

    @Test
    fun serverGoneShowsTheStatusKeepsTheFixesAndTheGameGoesOn() {
        val server = server()
        // Going through the repository stores the session, which the next line reads back for this
        // device's playerId and token.
        runBlocking { c.repo.createGame(server.url, "Burg", "Leitung") }
        val me = runBlocking { c.settings.session.first()!! }
        // A second client logged in with the same leader token sends the admin commands.
        val admin = OtherDevice(server.url, me.token).closing()
        admin.send(AdminStart)
        rule.await("Phase: VORSPRUNG")
        server.goAway()
        rule.await("Verbindung: CONNECTING")
        (1L..3L).forEach { c.repo.reportFix(Fix(51.0131, 12.5070, 5f, it)) }
        assertEquals(3, c.repo.pendingFixes)
        server.start(server.url.substringAfterLast(':').toInt())
        // The test treats the absence of any "Verbindung:" text as the app being connected again.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Verbindung:", substring = true).fetchSemanticsNodes().isEmpty() }
        // Die gepufferten Standorte sind beim Server angekommen, das Spiel läuft weiter.
        admin.awaitView { v -> v.admin!!.devices.first { it.playerId == me.playerId }.lastFixAtMs == 3L }
        // The leader's view shows device time 3, the newest buffered value, and the buffer is
        // empty again.
        assertEquals(0, c.repo.pendingFixes)
        admin.send(AdminEnd)
        rule.await("Spielende")
    }

    @Test
    fun fatalErrorStopsTheConnectionAndShowsTheWayBackToTheStart() {
        // The game is created through c.api; only the joinGame below goes through the repository
        // and its session.
        val game = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        val admin = OtherDevice(standIn.url, game.token).closing()
        runBlocking { c.repo.joinGame(standIn.url, game.joinCode, "Füchse") }
        rule.await("Die Spielleitung teilt dich gleich einem Team zu.")
        // Removing the player is what the app must treat as final: the connection has to settle at
        // OFFLINE and not retry.
        admin.send(AdminRemovePlayer(c.repo.session.value!!.playerId))
        rule.await("Du wurdest aus dem Spiel entfernt")
        rule.waitUntil(10_000) { c.repo.conn.value == ConnState.OFFLINE }
        rule.onNodeWithText("Spiel verlassen").performClick()
        rule.await("Einladungscode")
        // After leaving, repo.fatal is back to null.
        assertNull(c.repo.fatal.value)
    }

    @Test
    fun serverRefusalsAndSendingWithoutConnectionReachTheUser() {
        val server = server()
        val game = runBlocking { c.api.createGame(server.url, "Burg", "Leitung") }
        runBlocking { c.repo.joinGame(server.url, game.joinCode, "Füchse") }
        rule.await("Die Spielleitung teilt dich gleich einem Team zu.")
        // The player has no team yet, so the server refuses the joker, and its message surfaces as
        // a toast.
        c.repo.send(UseJoker(Joker.RADAR))
        toast("Du bist in keinem Team")
        server.close()
        rule.waitUntil(10_000) { c.repo.conn.value != ConnState.ONLINE }
        // With the server closed, the same send gets a different toast, which can only come from
        // the app itself.
        c.repo.send(UseJoker(Joker.RADAR))
        toast("Keine Verbindung. Bitte gleich noch mal versuchen.")
    }

    // ---------- Regeln darunter ----------

    private val frames = LinkedBlockingQueue<ClientMessage>()
    /**
     * Nanosecond times of every HTTP request that reaches the MockWebServer, in the order they
     * arrived.
     */
    private val arrivals = CopyOnWriteArrayList<Long>()

    /** mockwebserver3, der nacheinander [answers] gibt (danach [then]) und die Ankunftszeiten merkt. */
    private fun wire(vararg answers: MockResponse, then: () -> MockResponse = ::refused): String {
        // Shared by all dispatch calls, which take from it only under its own lock.
        val queue = ArrayDeque(answers.toList())
        val m = MockWebServer().closing()
        m.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                arrivals += System.nanoTime()
                // Once the scripted answers run out, every further request gets then(), by default
                // a 503.
                return synchronized(queue) { queue.removeFirstOrNull() } ?: then()
            }
        }
        m.start()
        return m.url("/").toString().trimEnd('/')
    }

    private fun refused() = MockResponse.Builder().code(503).build()

    /** WebSocket, der jeden Frame nach [frames] legt und auf `hello` [onHello] ausführt. */
    private fun socket(onHello: (WebSocket) -> Unit = {}) = MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = burghuntJson.decodeFromString(ClientMessage.serializer(), text)
            // onHello runs before the frame is queued, so by the time a test reads Hello from
            // next(), the server's reply is already sent.
            if (m is Hello) onHello(webSocket)
            frames += m
        }

        // Answers the client's close, so the close handshake completes on both sides.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }).build()

    /**
     * Overloads WebSocket.send for ServerMessage by encoding it with burghuntJson.
     */
    private fun WebSocket.send(m: ServerMessage) = send(burghuntJson.encodeToString(ServerMessage.serializer(), m))

    /**
     * Returns null after 15 s without a frame, so the following cast or is-check fails the test.
     */
    private fun next() = frames.poll(15, SECONDS)

    @Test
    fun offlineFixesKeepTheNewest500AndGoOutInFramesOf100AfterTheBackoff() {
        var server: WebSocket? = null
        // Three 503s force three waits before the fourth request upgrades; the fifth answer serves
        // the reconnect after the server closes the socket below.
        val url = wire(refused(), refused(), refused(), socket { server = it }, socket())
        val conn = GameConnection(OkHttpClient(), CoroutineScope(Dispatchers.IO), {}, {})
        // 600 positions with device times 0 to 599 are queued before any connection exists; only
        // the newest 500, times 100 to 599, stay.
        repeat(600) { conn.sendFix(Fix(51.0, 12.5, 5f, it.toLong())) }
        assertEquals(500, conn.pendingFixes)
        conn.start(url, "t")
        assertTrue(next() is Hello)
        // Five Fixes frames of 100 each, oldest first: 100..199, 200..299, and so on up to
        // 500..599.
        val sent = List(5) { (next() as Fixes).fixes.map { it.deviceTimeMs } }
        assertEquals((100L..599L).chunked(100), sent)
        assertEquals(0, conn.pendingFixes)
        // Nach einer offenen Verbindung beginnt die Wartezeit wieder bei 1 s.
        val cut = System.nanoTime()
        // Closing from the server side after a working session must restart the wait at 1 s.
        server!!.close(1001, "weg")
        assertTrue(next() is Hello)
        conn.stop()
        // The gaps between the first four arrivals are the three waits after refusals; the fifth
        // arrival minus cut is the wait after the close.
        val waits = arrivals.zipWithNext { a, b -> b - a }.take(3) + (arrivals[4] - cut)
        // Each wait must lie in [step, step + 900) ms, e.g. the gap after the second refusal must
        // be between 2000 and 2899 ms.
        listOf(1000L, 2000L, 4000L, 1000L).zip(waits.map { it / 1_000_000 }).forEach { (step, ms) ->
            assertTrue("Wartezeiten $waits", ms in step until step + 900)
        }
    }

    @Test
    fun fatalCodesEndTheReconnectsOtherErrorsDoNot() {
        // Each code gets a fresh server, a fresh connection and a cleared arrivals list.
        for (code in listOf("UNKNOWN_TOKEN", "REMOVED", "APP_TOO_OLD", "BAD_MESSAGE")) {
            arrivals.clear()
            // Each socket sends the error and closes with 1008; the second socket is only reached
            // if the connection tries again.
            val url = wire(socket { it.send(ErrorMessage(code, "nein")); it.close(1008, code) }, socket())
            val states = CopyOnWriteArrayList<ConnState>()
            val conn = GameConnection(OkHttpClient(), CoroutineScope(Dispatchers.IO), {}, { states += it })
            conn.start(url, "t")
            // BAD_MESSAGE: a second request arriving proves the connection reconnected.
            if (code == "BAD_MESSAGE") waitFor { arrivals.size == 2 }
            else waitFor { ConnState.ONLINE in states && states.last() == ConnState.OFFLINE }
            conn.stop()
        }
    }

    @Test
    fun serverClockOffsetIsTheLargestOfTheLastTenSamples() {
        // Die erste (größte) Messung fällt mit der elften heraus.
        val aheadMs = listOf(500_000L) + listOf(30, 70, 20, 90, 10, 60, 40, 80, 50, 5).map { it * 1000L }
        // Jede Anfrage bekommt den Socket: Repositories früherer Tests lesen dieselbe Sitzung mit.
        val url = wire { socket { ws -> aheadMs.forEach { ws.send(Welcome("p", "g", false, System.currentTimeMillis() + it)) } } }
        // Saving a session is enough for the app's repository to connect to the wired URL.
        runBlocking { c.settings.save(Session(url, "g", "p", "t", false)) }
        // Waits until an offset is set but lies below the 500 s sample, i.e. that sample has
        // already dropped out.
        waitFor { c.repo.serverOffsetMs in 1 until 400_000 }
        // The largest of the last ten samples is 90 s; the 85 s lower bound leaves room for the
        // time the Welcome frames take to arrive.
        assertTrue("${c.repo.serverOffsetMs}", c.repo.serverOffsetMs in 85_000..90_000)
    }
}
