/*
 * Shows the end-of-game results from a GameInfo and the player's PlayerView: hunted teams ranked
 * with their time free and distance, then catchers with their catch counts and distance. Admins
 * get two rematch buttons, which send an AdminRematch through container.repo, and a delete action
 * behind a confirmation dialog. Other players only see a waiting note. Local Compose state tracks
 * whether the dialog is open and the last delete error. That error is shown inside the admin card.
 */
package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.AdminRematch
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView
import kotlinx.coroutines.launch

@Composable
fun EndScreen(
    container: AppContainer,
    session: Session,
    info: GameInfo,
    view: PlayerView,
    onLeave: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // confirmDelete controls the AlertDialog at the bottom, and error stays null until a delete
    // attempt fails.
    var confirmDelete by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null ranking gives two empty sections instead of failing, and the list's own order decides
    // the places shown.
    val ranking = view.ranking ?: emptyList()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Spielende", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("${info.name} · Runde ${info.round}")

        SectionCard("Gejagte") {
            // Places count only hunted entries, so the first hunted entry is "1." even if catchers
            // come before it in the ranking.
            ranking.filter { it.originalRole == Role.GEJAGT }.forEachIndexed { i, r ->
                Row {
                    Text("${i + 1}. ${r.name}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // Still active and the team was never infected: never caught
                    val survived = r.status == TeamStatus.AKTIV && r.originalRole == Role.GEJAGT &&
                        info.teams.firstOrNull { it.teamId == r.teamId }?.infected != true
                    Text(if (survived) "nie gefangen" else "${clock(r.survivedMs)} frei")
                }
                // toInt drops the fraction, so 1234.9 m is shown as "1234 m gelaufen".
                Text("${r.distanceM.toInt()} m gelaufen", style = MaterialTheme.typography.bodySmall)
            }
        }
        SectionCard("Fänger") {
            ranking.filter { it.originalRole == Role.FAENGER }.forEach { r ->
                Row {
                    Text(r.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // Only exactly one catch takes the singular, so zero reads "0 Fänge".
                    Text("${r.catches} " + if (r.catches == 1) "Fang" else "Fänge")
                }
                Text("${r.distanceM.toInt()} m gelaufen", style = MaterialTheme.typography.bodySmall)
            }
        }

        if (session.isAdmin) {
            SectionCard("Wie geht's weiter?") {
                // Both rematch buttons only send a message with swapRoles true or false, set no
                // local state and show no error here.
                Button(
                    onClick = { container.repo.send(AdminRematch(swapRoles = true)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("↺ Revanche – Rollen tauschen") }
                OutlinedButton(
                    onClick = { container.repo.send(AdminRematch(swapRoles = false)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Revanche – gleiche Rollen") }
                Text(
                    "Spielfeld, Homebase und Teams bleiben. Bei getauschten Rollen braucht jedes neue Gejagten-Team ein Team-Handy.",
                    style = MaterialTheme.typography.bodySmall,
                )

                // This button only opens the dialog; the actual deletion runs from the dialog's
                // confirm button.
                TextButton(onClick = { confirmDelete = true }) {
                    Text("Spiel komplett löschen", color = danger)
                }
                // Only a failed delete sets error, so non-admins never see this text.
                error?.let { Text(it, color = danger) }
            }
        } else {
            Text(
                "Die Spielleitung entscheidet, ob es eine Revanche gibt. Bleib einfach in der App.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Leaving is offered to every player and is fully handled by the onLeave callback.
        OutlinedButton(onClick = onLeave) { Text("Spiel verlassen") }
    }

    // The dialog sits outside the scrolling Column, so it overlays the screen whatever the scroll
    // position.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                Button(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // The dialog closes before the call starts, so a failure shows up as the
                        // error text in the admin card. A message of null clears it, and a success
                        // leaves any earlier error in place.
                        runCatching { container.repo.deleteGameOnServer() }
                            .onFailure { error = it.message }
                    }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
            title = { Text("Spiel wirklich komplett löschen?") },
            text = { Text("Es verschwindet samt Teams und Verlauf. Das geht nicht rückgängig.") },
        )
    }
}
