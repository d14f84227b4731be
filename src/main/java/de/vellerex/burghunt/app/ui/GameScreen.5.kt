package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.map.ageText
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.AdminClearSos
import de.vellerex.burghunt.shared.protocol.AdminPause
import de.vellerex.burghunt.shared.protocol.AdminPlaceJokerBox
import de.vellerex.burghunt.shared.protocol.AdminResolveCatch
import de.vellerex.burghunt.shared.protocol.AdminResume
import de.vellerex.burghunt.shared.protocol.AdminReviveTeam
import de.vellerex.burghunt.shared.protocol.AdminShowdown
import de.vellerex.burghunt.shared.protocol.AdminViewDto
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView

// Card body of the admin panel: the tab chips, open SOS calls and the content of the selected tab.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.AdminPanelContent(
    dto: AdminViewDto?,
    tab: MutableIntState,   // 0 Lage · 1 Handys · 2 Streit/Verwalten
    info: GameInfo,
    container: AppContainer,
    view: PlayerView,
    onPlacingJokerChange: (Boolean) -> Unit,
    placingJoker: Boolean,
    showDialog: MutableState<Boolean>,
    nowMs: Long,
    teamName: (String) -> String,
) {
    // The height cap applies to the whole card, so only the tab content below scrolls while the
    // chips and SOS rows stay in view.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(12.dp).heightIn(max = 300.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, label = { Text("Lage") })
            // Counts fall back to 0 while no admin view has arrived (dto is null).
            FilterChip(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, label = { Text("Handys (${dto?.devices?.size ?: 0})") })
            FilterChip(selected = tab.intValue == 2, onClick = { tab.intValue = 2 }, label = { Text("Streit (${dto?.disputes?.size ?: 0})") })
        }
        // SOS immer oben sichtbar
        dto?.sos?.takeIf { it.isNotEmpty() }?.forEach { pid ->
            Row(
                Modifier.fillMaxWidth().background(danger, RoundedCornerShape(8.dp)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An SOS id with no matching player in info.players is still listed, named "?", so
                // it can be cleared.
                Text("SOS von ${info.players.firstOrNull { it.playerId == pid }?.name ?: "?"}",
                    modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                TextButton(onClick = { container.repo.send(AdminClearSos(pid)) }, content = { Text("Erledigt") })
            }
        }
        // The scroll wraps only the tab content, keeping SOS rows above it visible at any scroll
        // position.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Any tab value outside 0..2 renders an empty area.
        when (tab.intValue) {
            0 -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (view.paused) {
                        Button(onClick = { container.repo.send(AdminResume) }) { Text("Fortsetzen") }
                    } else {
                        Button(onClick = { container.repo.send(AdminPause) }) { Text("Pause") }
                    }
                    // Joker and showdown controls appear only in Phase.JAGD; the showdown button
                    // disappears once view.showdown is set.
                    if (view.phase == Phase.JAGD) {
                        // The random-placement button sends no position.
                        OutlinedButton(onClick = { container.repo.send(AdminPlaceJokerBox(null)) }) { Text("Jokerkiste zufällig") }
                        // This only flips the placing flag through the callback; the label follows
                        // the flag passed back in.
                        OutlinedButton(onClick = { onPlacingJokerChange(!placingJoker) }) {
                            Text(if (placingJoker) "Auf Karte tippen …" else "Jokerkiste setzen")
                        }
                        if (!view.showdown) {
                            OutlinedButton(onClick = { container.repo.send(AdminShowdown) }) { Text("Showdown") }
                        }
                    }
                    // Ending the game only opens the dialog; nothing is sent from here.
                    OutlinedButton(onClick = { showDialog.value = true }) { Text("Spiel beenden") }
                }
            }
            1 -> {
                // Warnings: inField null counts as unknown, not outside; battery warns strictly
                // below 25 (24 warns, 25 does not), and a missing battery level never warns.
                dto?.devices.orEmpty().forEach { d ->
                    val warnings = listOfNotNull(
                        if (!d.online) "offline" else null,
                        if (d.mock) "Standort simuliert!" else null,
                        if (d.inField == false) "außerhalb" else null,
                        d.batteryPct?.takeIf { it < 25 }?.let { "Akku $it %" },
                    )
                    Column {
                        Text("${if (d.online) "●" else "○"} ${d.name} · ${teamName(d.teamId)}", fontWeight = FontWeight.SemiBold)
                        Text(buildString {
                            // Age is measured against the nowMs passed in, e.g. nowMs 100000 and
                            // fix 40000 give ageText(60000).
                            append(d.lastFixAtMs?.let { ageText(nowMs - it) } ?: "kein Standort")
                            // Accuracy is truncated, not rounded: 12.9 shows as "±12 m".
                            append(" · ${d.accuracyM?.let { "±${it.toInt()} m" } ?: "–"}")
                            append(" · Akku ${d.batteryPct ?: "?"} %")
                        }, style = MaterialTheme.typography.bodySmall)
                        if (warnings.isNotEmpty()) {
                            Text(warnings.joinToString(" · "), color = danger, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            2 -> {
                // Shown both for a null dto and an empty list; the team section below still
                // renders.
                if (dto?.disputes.isNullOrEmpty()) Text("Keine offenen Streitfälle.")
                dto?.disputes.orEmpty().forEach { d ->
                    Column {
                        Text("${teamName(d.byTeamId)} meldet: ${teamName(d.targetTeamId)} gefangen",
                            fontWeight = FontWeight.SemiBold)
                        // Distance is truncated like accuracy; without one, only the reason is
                        // shown.
                        Text("${d.reason}${d.distanceM?.let { " · Abstand ${it.toInt()} m" } ?: ""}",
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Both buttons answer the same claimId, true confirming the catch and
                            // false rejecting it.
                            Button(onClick = { container.repo.send(AdminResolveCatch(d.claimId, true)) }) { Text("Fang bestätigen") }
                            OutlinedButton(onClick = { container.repo.send(AdminResolveCatch(d.claimId, false)) }) { Text("ablehnen") }
                        }
                    }
                }
                // Team-Verwaltung: ausgeschiedene/infizierte Teams wieder beleben
                info.teams.filterNot { it.status == TeamStatus.AKTIV && !it.infected }.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Listed are all teams not both AKTIV and uninfected; infection wins in
                        // the label, so an active infected team reads "infiziert".
                        Text("${t.name}: ${if (t.infected) "infiziert" else t.status.name.lowercase()}",
                            modifier = Modifier.weight(1f))
                        TextButton(onClick = { container.repo.send(AdminReviveTeam(t.teamId)) },
                            content = { Text("Wieder aktiv") })
                    }
                }
            }
            else -> {}
        }
        } // scroll
    }
}
