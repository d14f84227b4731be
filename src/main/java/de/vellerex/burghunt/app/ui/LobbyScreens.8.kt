package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.AfterCatch
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.AdminAssignPlayer
import de.vellerex.burghunt.shared.protocol.AdminUpdateConfig
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerInfo

@Composable
private fun PlayerAssignRow(info: PlayerInfo, game: GameInfo, container: AppContainer) {
    // Menu state is per row, so opening one player's menu leaves the others closed.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) {
            Text(if (info.teamName != null) "${info.teamName} →" else "(kein Team) →")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem({ Text("(kein Team)") }, {
                // Unassigning sends no device flag. The menu is closed before sending, so it does
                // not stay open while the request goes out.
                open = false; container.repo.send(AdminAssignPlayer(info.playerId, null))
            })
            // Gerät nur übernehmen, wenn das Ziel ein gejagtes Team ohne eigenes Gerät ist.
            game.teams.forEach { t ->
                DropdownMenuItem({ Text("${t.name} (${t.role.label()})") }, {
                    open = false
                    // Hunter targets, and hunted teams that already have a device, never take over
                    // this player's device.
                    val takeDevice = t.role == Role.GEJAGT && t.teamDevice == null
                    container.repo.send(AdminAssignPlayer(info.playerId, t.teamId, takeDevice))
                })
            }
        }
    }
}

// ----- Regeln -----

@Composable
private fun AdminRulesTab(container: AppContainer, config: GameConfig) {
    // Lokale Eingabe-Entwürfe; bei geänderter config neu belegt.
    var hunt by remember(config) { mutableStateOf((config.huntMs / 60_000L).toString()) }
    // Each draft is keyed to config, so a new config from outside replaces unsent edits. Integer
    // division truncates: a huntMs of 90_000 shows "1", and sending it back gives 60_000.
    var head by remember(config) { mutableStateOf((config.headStartMs / 60_000L).toString()) }
    var pingI by remember(config) { mutableStateOf((config.pingIntervalMs / 1_000L).toString()) }
    var pingJ by remember(config) { mutableStateOf((config.pingJitterMs / 1_000L).toString()) }
    // The Double limit is shown without its fraction: 12.7 shows as "12" and is sent back as 12.0.
    var bounds by remember(config) { mutableStateOf(config.outOfBoundsLimitM.toInt().toString()) }
    var showdown by remember(config) { mutableStateOf((config.showdownLastMs / 60_000L).toString()) }
    // A config without a RADAR entry shows 1. Sending it then writes that 1 explicitly.
    var jokerRadar by remember(config) { mutableStateOf((config.jokersPerTeam[Joker.RADAR] ?: 1).toString()) }
    // elegant → INFEKTION
    var elegant by remember(config) { mutableStateOf(config.afterCatch == AfterCatch.INFEKTION) }
    // Any positive pingWarningMs turns the switch on. Sending always writes exactly 30_000 or 0,
    // so a stored 45_000 becomes 30_000.
    var warn by remember(config) { mutableStateOf(config.pingWarningMs > 0) }
    var sosPause by remember(config) { mutableStateOf(config.sosPausesGame) }
    // Not keyed to config, so the message outlives a config change. It is cleared on each press.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionCard("Regeln dieser Runde") {
            Text(
                "Gilt zur nächsten gestarteten Runde. Phasen (ping/jagd/…) schaltet ihr " +
                    "im Steuer-Tab selbst — absichtlich Handarbeit.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                hunt, { hunt = it }, label = { Text("Jagdzeit (Min.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                head, { head = it }, label = { Text("Vorsprung der Gejagten (Min.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                jokerRadar, { jokerRadar = it }, label = { Text("Radar-Joker pro Team") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Ping: \"Elegant\" statt brutaler Gefangennahme")
                    Text(
                        "Ein Ping berührt den Gejagten SELBST; der Treffpunkt wird der " +
                            "neue Bauhof seines Teams (Pausenfrei, optional Warte-Countdown). " +
                            "Mit \"Toter/Infizierter fängt mit\" ist er Fänger.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(elegant, { elegant = it })
            }
            OutlinedTextField(
                pingI, { pingI = it }, label = { Text("Ping alle … Sekunden") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                pingJ, { pingJ = it }, label = { Text("Pingzeit-Schwankung ± (Sek.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Warnphase vor dem Ping")
                    Text(
                        "Ankündigung reicht nicht: Hundeführer:innen haben 30 s zur " +
                            "Flucht aus ihrem Bezirk, bevor das Zeitfenster startet.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(warn, { warn = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("SOS pausiert die Jagd")
                    Text(
                        "Wird ein Teilnehmer an das Bauhof-Gerät gebracht, darf niemand " +
                            "gefangen werden (T=0) — wie eine Admin-Pause.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(sosPause, { sosPause = it })
            }
            OutlinedTextField(
                bounds, { bounds = it }, label = { Text("Raum-Limit Ablaufzeit (nach Bezirksausgang, Sek.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                showdown, { showdown = it }, label = { Text("Showdown ab (Restzeit letzte … Min.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            // A delegated var cannot be smart-cast, hence the !! after the null check.
            if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
            Button({
                error = null
                val h = hunt.toIntOrNull()
                val hd = head.toIntOrNull()
                val pi = pingI.toIntOrNull()
                val pj = pingJ.toIntOrNull()
                val ob = bounds.toIntOrNull()
                val sd = showdown.toIntOrNull()
                val jr = jokerRadar.toIntOrNull()
                // Hunt time, ping interval and bounds must be at least 1. Head start, jitter,
                // showdown and radar jokers may be 0. Blank, non-numeric or out-of-Int-range input
                // yields null and is rejected.
                if (h == null || h <= 0 || hd == null || hd < 0 || pi == null || pi <= 0 ||
                    pj == null || pj < 0 || ob == null || ob <= 0 || sd == null || sd < 0 ||
                    jr == null || jr < 0
                ) {
                    error = "Ungültige Zahlen."
                    // Nothing is sent when any field is invalid. The drafts stay as typed so they
                    // can be corrected.
                    return@Button
                }
                // The Long literals make each product Long, so large minute counts cannot overflow
                // Int. For example, 60 minutes gives 3_600_000 ms. Only jokersPerTeam is merged
                // from the current config: other jokers keep their counts and RADAR is replaced.
                // All other fields come from the drafts alone.
                container.repo.send(AdminUpdateConfig(GameConfig(
                    huntMs = h * 60_000L,
                    headStartMs = hd * 60_000L,
                    pingIntervalMs = pi * 1_000L,
                    pingJitterMs = pj * 1_000L,
                    outOfBoundsLimitM = ob.toDouble(),
                    showdownLastMs = sd * 60_000L,
                    jokersPerTeam = config.jokersPerTeam + (Joker.RADAR to jr),
                    afterCatch = if (elegant) AfterCatch.INFEKTION else AfterCatch.TOT,
                    pingWarningMs = if (warn) 30_000L else 0L,
                    sosPausesGame = sosPause,
                )))
            }, Modifier.fillMaxWidth()) { Text("Regeln senden") }
        }
    }
}
