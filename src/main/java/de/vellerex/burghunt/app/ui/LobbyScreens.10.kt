package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import de.vellerex.burghunt.shared.protocol.AdminSetConfig

@Composable
private fun AdminRulesTab(container: AppContainer, config: GameConfig) {
    // Each field is keyed on its config value, so a new config from the server resets the text and
    // drops unsaved edits. Integer division truncates: 90_000 ms shows as "1", and saving writes
    // back 60_000.
    var gameMin by remember(config.gameDurationMs) { mutableStateOf((config.gameDurationMs / 60_000).toString()) }
    var headStartMin by remember(config.headStartMs) { mutableStateOf((config.headStartMs / 60_000).toString()) }
    var pingSec by remember(config.pingIntervalMs) { mutableStateOf((config.pingIntervalMs / 1000).toString()) }
    var pingJitterSec by remember(config.pingJitterMs) { mutableStateOf((config.pingJitterMs / 1000).toString()) }
    // Truncated to whole meters, so 250.7 shows "250", but saving parses the text as a Double.
    var fieldMeters by remember(config.fieldDistanceM) { mutableStateOf(config.fieldDistanceM.toLong().toString()) }
    var showdownMin by remember(config.showdownMs) { mutableStateOf((config.showdownMs / 60_000).toString()) }
    // Only the first joker count is shown, or 1 when the map is empty. Saving writes that one
    // count for every Joker entry, so differing per-kind counts are flattened.
    var jokerCount by remember(config.jokers) { mutableStateOf((config.jokers.values.firstOrNull() ?: 1).toString()) }
    // Any value other than INFEKTION shows unchecked and is saved as RAUS.
    var infectionOn by remember(config.afterCatch) { mutableStateOf(config.afterCatch == AfterCatch.INFEKTION) }
    // Any positive warningMs shows as checked, and saving writes a fixed 30_000.
    var warningOn by remember(config.warningMs) { mutableStateOf(config.warningMs > 0) }
    var sosPauses by remember(config.sosPausesGame) { mutableStateOf(config.sosPausesGame) }
    // Not keyed on config, so a message stays until the next save attempt.
    var error by remember { mutableStateOf<String?>(null) }

    @Composable
    fun num(label: String, value: String, onChange: (String) -> Unit, hint: String) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            supportingText = { Text(hint) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        )
    }

    @Composable
    fun toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            Checkbox(checked = checked, onCheckedChange = onChange)
            Text(label)
        }
    }

    // The hinted defaults match the fallbacks used when a field does not parse.
    num("Dauer der Jagd (Minuten)", gameMin, { gameMin = it }, "Standard 45")
    num("Vorsprung (Minuten)", headStartMin, { headStartMin = it }, "Standard 5")
    num("Ping-Intervall (Sekunden)", pingSec, { pingSec = it }, "Standard 300 = 5 Minuten")
    num("Zufällige Ping-Verschiebung (± Sekunden)", pingJitterSec, { pingJitterSec = it }, "0 = Pings kommen pünktlich")
    num("Raus ab Abstand zum Spielfeld (Meter)", fieldMeters, { fieldMeters = it }, "Standard 250")
    num("Automatischer Showdown in den letzten Minuten", showdownMin, { showdownMin = it }, "0 = nur per Knopf")
    num("Joker pro Team (je Sorte)", jokerCount, { jokerCount = it }, "0 bis 3, Standard 1")
    toggle("Gefangene jagen mit (Infektion)", infectionOn, { infectionOn = it })
    toggle("Vorwarnung 30 s vor dem Ping", warningOn, { warningOn = it })
    toggle("SOS pausiert das Spiel", sosPauses, { sosPauses = it })

    error?.let { Text(it, color = danger) }
    Button(
        onClick = {
            // Unparsable fields fall back to defaults; the config is only sent when it validates.
            val jokersEach = jokerCount.toIntOrNull() ?: 1
            val updated = config.copy(
                gameDurationMs = (gameMin.toLongOrNull() ?: 45L) * 60_000,
                headStartMs = (headStartMin.toLongOrNull() ?: 5L) * 60_000,
                pingIntervalMs = (pingSec.toLongOrNull() ?: 300L) * 1000,
                pingJitterMs = (pingJitterSec.toLongOrNull() ?: 0L) * 1000,
                warningMs = if (warningOn) 30_000L else 0,
                fieldDistanceM = fieldMeters.toDoubleOrNull() ?: 250.0,
                afterCatch = if (infectionOn) AfterCatch.INFEKTION else AfterCatch.RAUS,
                jokers = Joker.entries.associateWith { jokersEach },
                showdownMs = (showdownMin.toLongOrNull() ?: 0L) * 60_000,
                sosPausesGame = sosPauses,
            )
            val problems = updated.validate()
            error = problems.joinToString("\n").ifEmpty { null }
            if (problems.isEmpty()) container.repo.send(AdminSetConfig(updated))
        },
    ) {
    }
}
