/*
 * Picks the top-level screen from four repository flows: session, game info, view and fatal error.
 * Each is collected as Compose state, so any change recomposes the choice. Without a session the
 * start screen shows. A fatal error, or info and view not both present yet, shows a message with a
 * leave button. Otherwise the view's phase selects the lobby, end or game screen, and the lobby is
 * split by admin rights. Server errors arrive on a separate flow and become long toasts. Leaving
 * stops the foreground game service first and then runs leaveGame in a coroutine.
 */
package de.vellerex.burghunt.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.app.ui.AdminLobbyScreen
import de.vellerex.burghunt.app.ui.EndScreen
import de.vellerex.burghunt.app.ui.GameScreen
import de.vellerex.burghunt.app.ui.PlayerLobbyScreen
import de.vellerex.burghunt.app.ui.StartScreen
import de.vellerex.burghunt.app.ui.danger
import de.vellerex.burghunt.app.ui.leaveGame
import de.vellerex.burghunt.shared.model.Phase
import kotlinx.coroutines.launch

/** Wählt den Bildschirm nach Sitzung, Verbindung und Spielphase. */
@Composable
fun Root(c: AppContainer) {
    val ctx = LocalContext.current
    // The scope is tied to Root's composition, so a leaveGame call still running is cancelled if
    // Root leaves composition.
    val scope = rememberCoroutineScope()
    val session by c.repo.session.collectAsState()
    val info by c.repo.info.collectAsState()
    val view by c.repo.view.collectAsState()
    val fatal by c.repo.fatal.collectAsState()

    // Fehlermeldungen des Servers und "Keine Verbindung …" aus send().
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collector starts once and lives as long as Root is composed;
        // recomposition does not restart it.
        c.repo.errors.collect { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
    }

    val leave: () -> Unit = {
        GameService.stop(ctx)
        scope.launch { leaveGame(c) }
    }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding()) {
            // These local copies let the when branches smart-cast; delegated state properties
            // cannot be smart-cast.
            val s = session
            val i = info
            val v = view
            val f = fatal
            // The order matters: a missing session wins over a fatal error, and a fatal error wins
            // over missing info or view.
            when {
                s == null -> StartScreen(c)
                f != null -> Message(f.message, danger, leave)
                i == null || v == null -> Message("Verbinde …", null, leave)
                v.phase == Phase.LOBBY ->
                    if (s.isAdmin) AdminLobbyScreen(c, s, i, v) else PlayerLobbyScreen(c, s, i, v, leave)
                v.phase == Phase.ENDE -> EndScreen(c, s, i, v, leave)
                else -> GameScreen(c, s, i, v)
            }
        }
    }
}

@Composable
private fun Message(text: String, color: Color?, onLeave: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = color ?: MaterialTheme.colorScheme.onSurface)
        OutlinedButton(onClick = onLeave, content = ComposableSingletons.leaveGameLabel)
    }
}
