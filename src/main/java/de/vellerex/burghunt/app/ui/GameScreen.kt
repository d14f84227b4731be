package de.vellerex.burghunt.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.ConnState
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.PlayerView
import de.vellerex.burghunt.shared.protocol.TeamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the status card shown while a game is running.
@Composable
private fun ColumnScope.cardContent(
    view: PlayerView, pingMillis: Long?, role: Role,
    info: TeamInfo?, container: AppContainer, session: Session,
    remainingMillis: Long?, connState: State<ConnState>,
    action: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A pause replaces the phase name. weight(1f) lets the label take the free width,
            // which pushes the countdown to the right edge.
            Text(
                text = if (view.paused) "Pause" else label(view.phase),
                modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "noch ${remainingMillis.clock()}",
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold
            )
        }
        if (view.phase == Phase.JAGD) {
            Text("Nächster Ping in ${pingMillis.clock()}", fontSize = 18.sp)
        }
        if (view.phase == Phase.VORSPRUNG) {
            Text(
                if (role == Role.FAENGER) "Fänger warten an der Homebase."
                else "Lauft los und versteckt euch!"
            )
        }
        // The team line is omitted when info is null.
        info?.let {
            Text(
                "${it.name} · ${label(it.role)}${if (view.showdown) " · SHOWDOWN" else ""}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Any state other than ONLINE counts as offline. The notice shows how many location fixes
        // the repository is still holding.
        if (connState.value != ConnState.ONLINE) {
            Text(
                "Keine Verbindung, ihr seid trotzdem im Spiel " +
                        "(${container.repo.pendingFixes} Standorte warten)",
                color = danger, style = MaterialTheme.typography.bodySmall
            )
        }
        // Admins get no leave button. The button only records "leave" as the pending action and
        // does not leave the game itself.
        if (!session.isAdmin()) {
            TextButton(onClick = { action.value = "leave" }) { Text("Spiel verlassen") }
        }
    }
}

@Composable
internal fun stopButton(
    context: Context, scope: CoroutineScope,
    container: AppContainer, action: MutableState<String?>
) {
    // Clears the pending action first, then stops the local service, then launches the remote stop
    // without waiting for it. So the local service stops even if the remote call fails or never
    // finishes.
    Button(
        onClick = {
            action.value = null
            GameService.stop(context)
            scope.launch { stopRemoteGame(container) }
        }
    ) { Text("Spiel beenden") }
}

@Composable
internal fun dismissButton(action: MutableState<String?>) {
    // Only clears the pending action and has no other effect.
    TextButton(onClick = { action.value = null }) { Text("Abbrechen") }
}
