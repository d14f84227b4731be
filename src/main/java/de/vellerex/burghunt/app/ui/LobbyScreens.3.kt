package de.vellerex.burghunt.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.protocol.AdminStart
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.LeaveGame
import de.vellerex.burghunt.shared.protocol.PlayerView

@Composable
fun Lobby(container: AppContainer, session: Session, info: GameInfo, view: PlayerView) {
    var tab by rememberSaveable { mutableStateOf(0) }
    // Admin mode depends only on whether the view carries admin data, not on the player entry.
    val admin = view.admin != null
    val tabs = if (admin) listOf("Start", "Teams", "Karte", "Einstellungen") else listOf("Warten", "Mein Team")
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
            }
        }
        // The saved tab index can outlive a change in admin status, so it is clamped to the
        // current list. For example, tab 3 with the two player tabs shows tab 1.
        val selected = tab.coerceAtMost(tabs.lastIndex)
        when {
            admin && selected == 0 -> AdminStartTab(container, session, info, view)
            admin && selected == 1 -> AdminTeamsTab(container, info, view)
            admin && selected == 2 -> AdminMapTab(info)
            admin && selected == 3 -> AdminSettingsTab(container, info)
            // LeaveGame is sent while the session still exists, and the local session is cleared
            // afterwards.
            selected == 0 -> WaitTab(info, view, onQuit = {
                container.repo.send(LeaveGame)
                container.session.clear()
            })
            else -> MyTeamTab(info, view)
        }
    }
}

@Composable
private fun AdminStartTab(container: AppContainer, session: Session, info: GameInfo, view: PlayerView) {
    val ctx = LocalContext.current
    val conn by container.repo.conn.collectAsState()
    val fix by container.repo.lastLocalFix.collectAsState()
    val progress by container.offlineMaps.progress.collectAsState()
    val service by GameService.running.collectAsState()
    val checks = rememberChecks(conn, fix, progress, service)
    val problems = startProblems(info)

    // Läuft der Dienst, die Offlinekarten für das Spielgebiet vorab laden.
    LaunchedEffect(service, info.area) {
        if (service) container.offlineMaps.ensure(info.area)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionCard("Beitreten") {
            Text(info.joinCode, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    QrCode(joinQr(info.joinCode), 150.dp)
                    Text("Code", style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    QrCode(session.serverUrl + "/download/", 150.dp)
                    Text("App-Download", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The PIN appears only on a session that holds one.
            session.adminPin?.let { pin ->
                Text("Spielleitungs-PIN: $pin. Auf einen Zettel schreiben: Damit übernimmt ein anderes Handy, falls dieses ausfällt.")
            }
        }

        // The count leaves out admins, matching the list below.
        SectionCard("Wer ist da (${info.players.count { !it.isAdmin }})") {
            val devicesById = view.admin?.devices.orEmpty().associateBy { it.playerId }
            for (p in info.players.filter { !it.isAdmin }) {
                val dev = devicesById[p.playerId]
                // A team id with no matching team shows "ohne Team".
                val team = info.teams.find { it.teamId == p.teamId }
                // Players with no device entry are shown with the hollow offline dot.
                val dot = if (dev?.online == true) "●" else "○"
                // This shows only that a fix exists and ignores how old it is.
                val fixAge = dev?.lastFixAtMs?.let { " · Standort ok" } ?: ""
                Text("$dot ${p.name} · ${team?.name ?: "ohne Team"}$fixAge")
            }
        }

        SectionCard("Dein Handy") {
            ChecksList(checks)
            if (!service) {
                // Starting the service here also triggers the map download through the effect
                // above.
                Button(onClick = { GameService.start(ctx) }, enabled = checks.readyAllowed) {
                    Text("Offlinekarten zur Probe laden")
                }
            }
        }

        SectionCard("Start") {
            if (problems.isEmpty()) {
                Text("Alles bereit.", color = Hidden)
            } else {
                problems.forEach { Text("• $it", color = Danger) }
            }
            Button(
                onClick = { container.repo.send(AdminStart) },
                modifier = Modifier.fillMaxWidth(),
                enabled = problems.isEmpty(),
            ) { Text("Spiel starten") }
            Text(
                "Nach dem Start läuft erst der Vorsprung (${clock(info.config.headStartMs)}), dann die Jagd (${clock(info.config.huntMs)}).",
                style = MaterialTheme.typography.bodySmall,
            )
        }

    }
}

/** Startsperre-Hinweise. */
private fun startProblems(info: GameInfo): List<String> {
    // Only non-admin members count toward a team's limit. For example, maxSize 4 with 5 members
    // adds one message, while teams within their limit add nothing.
    val problems = info.teams.mapNotNull { team ->
        val n = info.players.count { !it.isAdmin && it.teamId == team.teamId }
        if (n > team.maxSize) "${team.name} hat $n statt bis zu ${team.maxSize} Mitgliedern." else null
    }.toMutableList()
    // Start is also blocked while either role list is empty.
    if (info.cops.isEmpty()) problems += "Keine Suchenden eingetragen."
    if (info.hunted.isEmpty()) problems += "Keine Gesuchten eingetragen."
    return problems
}
