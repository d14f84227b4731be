package de.vellerex.burghunt.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import de.vellerex.burghunt.server.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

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
        runBlocking { app.container.repo.leave() }
        server?.close()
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
