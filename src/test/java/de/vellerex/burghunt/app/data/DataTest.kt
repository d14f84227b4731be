/*
 * Checks the data layer without the UI. Api must turn a server refusal, an HTML error page and an
 * unreachable host into ApiFailure messages and codes. Settings must trim the server URL and keep
 * the server and the last name when a session is cleared. joinQr and parseJoinQr must round-trip a
 * six-character invite code.
 */
package de.vellerex.burghunt.app.data

import androidx.test.core.app.ApplicationProvider
import de.vellerex.burghunt.app.ui.joinQr
import de.vellerex.burghunt.app.ui.parseJoinQr
import de.vellerex.burghunt.server.StandInServer
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Regeln unter dem Startbildschirm: Api-Fehlerwege, gespeicherte Sitzung, Beitritts-QR. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val api = Api(OkHttpClient())

    /**
     * Runs the suspend block on the test thread and returns the ApiFailure it must throw; any
     * other outcome fails the test.
     */
    private fun failure(block: suspend () -> Unit) = assertThrows(ApiFailure::class.java) { runBlocking { block() } }

    @Test
    fun apiRefusalsCarryTheServersMessageOrTheStatus() {
        StandInServer().use { s ->
            s.start()
            // StandInServer answers an unknown code with its own message and code, which Api
            // passes on unchanged.
            val e = failure { api.join(s.url, "QQQQQQ", "Füchse") }
            assertEquals("Kein Spiel mit diesem Code", e.message)
            assertEquals("UNKNOWN_CODE", e.code)
            // Übernahme bricht schon an der Code-Suche ab.
            assertEquals("UNKNOWN_CODE", failure { api.takeover(s.url, "qqqqqq", "123456", "X") }.code)
        }
        MockWebServer().use { m ->
            m.enqueue(MockResponse.Builder().code(503).body("<html>Wartung</html>").build())
            m.start()
            // The HTML body carries no server message, so the failure falls back to the status
            // text and leaves code null.
            val e = failure { api.version(m.url("/").toString().trimEnd('/')) }
            assertEquals("Server antwortet mit 503", e.message)
            assertNull(e.code)
        }
        // Binding and releasing a ServerSocket yields a port on which nothing listens, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("Server nicht erreichbar. Gibt es Netz?", failure { api.version("http://127.0.0.1:$closedPort") }.message)
    }

    @Test
    fun sessionRoundTripAndClearKeepsServerAndName() = runBlocking {
        val settings = Settings(ApplicationProvider.getApplicationContext())
        // Surrounding spaces and the trailing slash are gone when the URL is read back.
        settings.setServerUrl(" http://127.0.0.1:8080/ ")
        assertEquals("http://127.0.0.1:8080", settings.serverUrl.first())
        val s = Session("http://127.0.0.1:8080", "g1", "p1", "t1", true, "ABC123", "123456", "Leitung")
        settings.save(s)
        assertEquals(s, settings.session.first())
        // A copy with nullable fields set to null must be stored as nulls, not merged with the
        // earlier values.
        settings.save(s.copy(isAdmin = false, joinCode = null, adminPin = null))
        assertEquals(s.copy(isAdmin = false, joinCode = null, adminPin = null), settings.session.first())
        // Clearing drops only the session; the server URL stays, and so does the name from the
        // cleared session.
        settings.clearSession()
        assertNull(settings.session.first())
        assertEquals("http://127.0.0.1:8080", settings.serverUrl.first())
        assertEquals("Leitung", settings.lastName.first())
    }

    @Test
    fun joinQrAndParseJoinQrAreInverse() {
        assertEquals("AB12CD", parseJoinQr(joinQr("AB12CD")))
        assertNull(parseJoinQr(null))
        // A link that is not in joinQr's form parses to null.
        assertNull(parseJoinQr("https://example.org/AB12CD"))
        // joinQr's form alone is not enough: a four-character code inside it is rejected too.
        assertNull(parseJoinQr(joinQr("AB12")))
    }
}
