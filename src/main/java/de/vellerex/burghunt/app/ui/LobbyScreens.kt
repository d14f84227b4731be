package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.map.GameMap
import de.vellerex.burghunt.app.map.MapData
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ===================== Spieler-Lobby =====================

@Composable
fun PlayerLobbyScreen(
    container: AppContainer,
    session: Session,
    info: GameInfo,
    view: PlayerView,
    onLeave: () -> Unit,
) {
    val ctx = LocalContext.current
    val conn by container.repo.conn.collectAsState()
    val lastFix by container.repo.lastLocalFix.collectAsState()
    val downloadProgress by container.offlineMaps.progress.collectAsState()
    val running by GameService.running.collectAsState()
    val checks = rememberChecks(conn, lastFix, downloadProgress, running)

    // This is null while the player has no team, or when their teamId matches no listed team.
    val myTeam = info.teams.firstOrNull { it.teamId == view.me.teamId }

    // Offline-Kartenausschnitt für das Spielfeld sichern, sobald der GameService läuft.
    LaunchedEffect(running, info.area) {
        // The effect restarts whenever running or the area changes. Maps are only fetched while
        // the service runs, and a change of area fetches again.
        if (running) container.offlineMaps.ensure(info.area)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(info.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Runde ${info.round} · Code ${info.joinCode}", style = MaterialTheme.typography.bodyMedium)

        SectionCard("Dein Team") {
            if (myTeam == null) {
                Text("Die Spielleitung teilt dich gleich einem Team zu.")
            } else {
                TeamBadge(myTeam)
                if (view.me.isTeamDevice) {
                    Text(
                        "Dieses Handy ist euer Team-Handy: Nur sein Standort zählt im Spiel.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The list excludes this device's own player. joinToString separates names with ",
                // " and gives an empty string when there is no one else, which hides the line.
                val teammates = info.players.filter { it.teamId == myTeam.teamId && it.playerId != session.playerId }
                    .joinToString { it.name }
                if (teammates.isNotEmpty()) {
                    Text("Mit dir im Team: $teammates")
                }
            }
        }

        SectionCard("Vorab-Check") {
            VorabCheckContent(checks, ctx, running)
        }

        // An area needs at least three points to form a polygon. Below that, the map card is not
        // shown.
        if (info.area.size >= 3) {
            SectionCard("Spielfeld") {
                Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.TopStart) {
                    // serverNow is read once per composition and passed in as a fixed value.
                    GameMap(
                        MapData(
                            area = info.area,
                            homebase = info.homebase,
                            markers = view.markers,
                            serverNow = container.repo.serverNow(),
                        ),
                        Modifier.fillMaxSize(),
                        fitOn = info.area,
                    )
                }
            }
        }

        OutlinedButton(onClick = onLeave) { Text("Spiel verlassen") }
    }
}

// ===================== Spielleitungs-Lobby =====================

@Composable
fun MasterLobbyScreen(
    container: AppContainer,
    scope: CoroutineScope,
    session: Session,
    info: GameInfo,
    onEnded: () -> Unit,
) {
    var confirmStart by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // A non-null countdownTo means a start countdown is running. The start button is then replaced
    // by a cancel button, which acts without a confirmation dialog.
    val startingSoon = info.countdownTo != null
    // Starting needs at least one team with at least one player in it. Empty teams alone do not
    // count.
    val hasTeams = info.teams.any { t -> info.players.any { it.teamId == t.teamId } }
    val run: (suspend () -> Unit) -> Unit = { action ->
        scope.launch {
            // While busy is true, the start, cancel-start and assignment controls are disabled, so
            // a second request cannot be sent until this one returns.
            busy = true
            // runCatching turns any thrown error into msg, falling back to the class name (or an
            // empty string) when there is no message. A later success clears it. busy is reset on
            // both paths.
            container.ownedClient.runCatching { action() }
                .onSuccess { msg = null }
                .onFailure { msg = it.message ?: it::class.simpleName.orEmpty() }
            busy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(info.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Runde ${info.round} · Code ${info.joinCode}", style = MaterialTheme.typography.bodyMedium)
        msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        SectionCard("Steuerung") {
            if (startingSoon) {
                Text("Die Hetzjagd beginnt in Kürze.")
                Button(enabled = !busy, onClick = { run { container.ownedClient.cancelStart() } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Start abbrechen")
                }
            } else {
                Button(enabled = !busy && hasTeams, onClick = { confirmStart = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Hetzjagd starten")
                }
                if (!hasTeams) {
                    Text("Lege zuerst Teams an und weise alle Spielenden zu.", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Ending the game always asks for confirmation, even while a countdown is running.
            Button(onClick = { confirmEnd = true }, modifier = Modifier.fillMaxWidth()) { Text("Spiel beenden") }
        }

        SectionCard("Teams zuweisen") {
            Text(
                "Zieh ein Team auf einen Spielnamen, um es zuzuweisen. " +
                    "Tippe ein Team, um es in einen Teamfarben-Kreis zu verwandeln — das Handy wird Team-Handy.",
                style = MaterialTheme.typography.bodySmall,
            )
            AssignBoard(info = info, busy = busy) { run(it) }
        }

        // Same three-point rule as on the player screen.
        if (info.area.size >= 3) {
            SectionCard("Spielfeld") {
                Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.TopStart) {
                    // Master markers carry only a playerId. The team colour comes from the player
                    // list, and an unknown player falls back to teamId 0.
                    GameMap(
                        MapData(
                            area = info.area,
                            homebase = info.homebase,
                            markers = info.markers.map { m ->
                                MapMarker(m.position, m.kind, info.players.firstOrNull { it.playerId == m.playerId }?.teamId ?: 0)
                            },
                            serverNow = container.repo.serverNow(),
                        ),
                        Modifier.fillMaxSize(),
                        fitOn = info.area,
                    )
                }
            }
        }
    }

    // Each dialog clears its flag before launching the action, so it closes at once rather than
    // waiting for the server.
    if (confirmStart) {
        AlertDialog(
            onDismissRequest = { confirmStart = false },
            title = { Text("Hetzjagd starten?") },
            text = {
                Text(
                    "Es startet ein 30-Sekunden-Countdown fuer alle. " +
                        "Danach muss jedes Teamhandy angehalten und nicht bewegt werden, bis die Jagd lostobt.",
                )
            },
            confirmButton = {
                Button(onClick = { confirmStart = false; run { container.ownedClient.startGame() } }) { Text("Starten") }
            },
            dismissButton = { TextButton(onClick = { confirmStart = false }) { Text("Abbrechen") } },
        )
    }
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            title = { Text("Spiel beenden?") },
            text = { Text("Das beendet die Hetzjagd fuer alle. Die Lobby bleibt erhalten.") },
            confirmButton = {
                Button(onClick = { confirmEnd = false; run { container.ownedClient.endGame() } }) { Text("Beenden") }
            },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("Abbrechen") } },
        )
    }
}
