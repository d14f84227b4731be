package de.vellerex.burghunt.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import de.vellerex.burghunt.app.data.ConnState
import de.vellerex.burghunt.app.data.GameConnection
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.server.StandInServer
import de.vellerex.burghunt.shared.protocol.ClientMessage
import de.vellerex.burghunt.shared.protocol.ErrorMessage
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.GameInfoMessage
import de.vellerex.burghunt.shared.protocol.PlayerView
import de.vellerex.burghunt.shared.protocol.ViewMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Test-Host: startet den Platzhalter-Server im Prozess (oder nimmt `-Dburghunt.server=URL`) und
 * stellt die Server-Einstellung der App darauf, bevor MainActivity startet (Regel-Reihenfolge 0).
 */
class StandIn : ExternalResource() {
    private var server: StandInServer? = null
    lateinit var url: String
    val app: BurghuntApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        url = System.getProperty("burghunt.server")
            ?: StandInServer().also { it.start(0); server = it }.url
        runBlocking {
            app.container.settings.clearSession()
            app.container.settings.setServerUrl(url)
        }
    }

    override fun after() {
        services.forEach { it.destroy() }
        runBlocking { app.container.repo.leave() }
        // Die App dieses Tests hört auf; sonst verbände ihr Repository sich im nächsten Test mit.
        app.container.scope.cancel()
        server?.close()
    }

    private val services = mutableListOf<ServiceController<GameService>>()

    /**
     * Host-Teil für den GameService: Robolectric merkt sich startService/stopService der App nur;
     * hier wird der gestartete Dienst wirklich erzeugt bzw. der gestoppte beendet.
     */
    fun hostServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (services.isEmpty()) services += Robolectric.buildService(GameService::class.java, intent).create().startCommand(0, 1)
        }
        while (shadow.nextStoppedService != null) {
            services.forEach { it.destroy() }
            services.clear()
        }
    }
}

/** Wartet, bis ein Knoten passt (Server-Antworten kommen auf OkHttp-Threads). */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.await(matcher: SemanticsMatcher, ms: Long = 10_000) =
    waitUntilAtLeastOneExists(matcher, ms)

fun ComposeTestRule.await(text: String, ms: Long = 10_000) = await(hasText(text, substring = true), ms)

/** Zeichnet das Fenster in ein PNG unter target/screenshots (braucht GraphicsMode.NATIVE). */
fun AndroidComposeTestRule<*, out MainActivity>.screenshot(name: String): File {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    return File("target/screenshots/$name").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * Ein weiteres Handy im selben Spiel (z. B. die Spielleitung neben der App unter Test): spricht
 * über die [GameConnection] der App mit dem Server und merkt sich das letzte `game` und `view`.
 */
class OtherDevice(url: String, val token: String) : AutoCloseable {
    val info = MutableStateFlow<GameInfo?>(null)
    val view = MutableStateFlow<PlayerView?>(null)
    val errors = MutableStateFlow<List<String>>(emptyList())
    private val state = MutableStateFlow(ConnState.OFFLINE)
    private val conn = GameConnection(OkHttpClient(), CoroutineScope(Dispatchers.IO), { m ->
        when (m) {
            is GameInfoMessage -> info.value = m.info
            is ViewMessage -> view.value = m.view
            is ErrorMessage -> errors.value += m.code
            else -> {}
        }
    }, { state.value = it })

    init {
        conn.start(url, token)
        runBlocking { withTimeout(10_000) { state.first { it == ConnState.ONLINE } } }
    }

    fun send(m: ClientMessage) = check(conn.send(m)) { "nicht gesendet: $m" }

    /** Wartet, bis das letzte `view` [ok] erfüllt. */
    fun awaitView(ok: (PlayerView) -> Boolean): PlayerView =
        runBlocking { withTimeout(10_000) { view.filterNotNull().first(ok) } }

    override fun close() = conn.stop()
}
