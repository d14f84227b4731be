package de.vellerex.burghunt.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView

@Composable
private fun PlayerLobbyScreen(
    container: AppContainer,
    session: Session,
    info: GameInfo,
    view: PlayerView,
    onOpenApp: () -> Unit,
) {
    val context: Context = LocalContext.current
    val ready by container.serviceReady.collectAsState()
    // Keyed on ready, so this runs again whenever ready changes and opens the app as soon as it
    // becomes true, including when it is already true on first composition.
    LaunchedEffect(ready) { if (ready) onOpenApp() }
    ScreenScaffold(session, onLeave = { container.leave() }) {
        val checks = readinessChecks(session.role, view)
        LazyColumn(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (session.role == HOST) {
                item {
                    Button(modifier = Modifier.fillMaxWidth(),
                        onClick = { container.push(AdminAction("end_lobby")) }) {
                        Text("Lobby schließen (Zugangscode sperren)")
                    }
                }
            }
            item {
                // Der Checkliste folgt der Bereit-Button direkt — erst die rot
                // markierten Punkte beheben, dann ist der Button freigeschaltet.
                PlayerName(session)
            }
            item {
                ChecksList(checks)
                // Once the service reports ready, the button is replaced by the pocket hint, so
                // start cannot be triggered twice from here.
                if (!ready) {
                    Button(modifier = Modifier.fillMaxWidth(),
                        enabled = checks.readyAllowed,
                        onClick = { GameService.start(context) }) {
                        Text("Ich bin bereit und die Einweisung gelesen")
                    }
                    // The hint shows only while the button is disabled.
                    if (!checks.readyAllowed) {
                        Text("Erst die rot markierten Punkte beheben.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text("Bereit! Jetzt darf der Bildschirm aus, das Handy kommt in die Tasche.",
                        color = hidden, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Die Lobby des Admins: Reiter für Start, Spielfeld, Teams und Regeln,
 * darunter der Inhalt des gewählten Reiters.
 */
@Composable
fun AdminLobbyScreen(
    container: AppContainer,
    session: Session,
    info: GameInfo,
    view: PlayerView,
) {
    // Kept with remember, not rememberSaveable, so the chosen tab resets to Start when the
    // activity is recreated.
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf("Start", "Spielfeld", "Teams", "Regeln")
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // The indices must match the order of tabs above.
        when (tab) {
            0 -> AdminStartTab(container, session, info, view)
            1 -> AdminFieldTab(container, info, view)
            2 -> AdminTeamsTab(container, info)
            3 -> AdminRulesTab(container, info.config)
        }
    }
}

/**
 * Was einen Start noch blockiert, als lesbare Meldungen.
 */
private fun startProblems(info: GameInfo): List<String> = buildList {
    for (problem in Polygon(info.area).validate()) add("Spielfeld: $problem")
    if (info.homebase == null) add("Die Homebase fehlt")
    val hunters = info.teams.filter { it.role == Role.FAENGER }
    val hunted = info.teams.filter { it.role == Role.GEJAGT }
    if (hunters.isEmpty()) add("Es gibt kein Fänger-Team")
    if (hunted.isEmpty()) add("Es gibt kein Gejagten-Team")
    // Only hunter teams need members here; hunted teams are checked through their team device
    // below.
    for (team in hunters)
        if (info.players.none { it.teamId == team.teamId })
            add("Fänger-Team ${team.name} hat niemanden")
    for (team in hunted) {
        val device = team.teamDevice
        // The device must be a current player of this same team, so a missing id, a departed
        // player or a player from another team all count as missing.
        if (device == null || info.players.none { it.playerId == device && it.teamId == team.teamId })
            add("Team ${team.name} hat kein Team-Handy")
    }
}
