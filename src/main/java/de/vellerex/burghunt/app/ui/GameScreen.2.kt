package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.AfterCatch
import de.vellerex.burghunt.shared.model.GameState
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.PlayerStatus
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.ChooseJoker
import de.vellerex.burghunt.shared.protocol.ReportCaught
import de.vellerex.burghunt.shared.protocol.RequestState
import de.vellerex.burghunt.shared.protocol.UseJoker
import de.vellerex.burghunt.shared.protocol.VisibleReason

@Composable
fun GameScreen(container: AppContainer, bottomInset: Dp = 0.dp) {
    // Nothing is drawn until a game exists, so every read below can rely on a non-null game.
    val game = container.repo.game ?: return
    val error = container.repo.error
    val event = container.repo.lastEvent
    val showCaught = container.repo.awaitingCaughtReport
    // Holds a Joker constant's name, and null means no confirm dialog. Joker.valueOf throws if the
    // string is not a constant name.
    var confirmJoker by remember { mutableStateOf<String?>(null) }

    confirmJoker?.let { name ->
        val joker = Joker.valueOf(name)
        AlertDialog(
            onDismissRequest = { confirmJoker = null },
            title = { Text("${joker.label} einsetzen?") },
            text = {
                // Bei Live-Sichtbarkeit (nicht durch Ping) hilft der Störsender nicht
                Text(
                    explain(joker) + if (joker == Joker.STOERSENDER && game.me.visible &&
                        game.me.visibleReason != VisibleReason.PING
                    )
                        "\nIhr seid gerade live sichtbar, da hilft der Störsender nicht."
                    else
                        ""
                )
            },
            confirmButton = { Button({ container.repo.send(UseJoker(joker)); confirmJoker = null }) { Text("Einsetzen") } },
            dismissButton = { TextButton({ confirmJoker = null }) { Text("Abbrechen") } },
        )
    }

    // An empty onDismissRequest means tapping outside the dialog or pressing back does not close
    // it.
    if (showCaught) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Wurdet ihr gejagt?") },
            text = {
                Text(
                    if (game.config.afterCatch == AfterCatch.INFEKTION)
                        "Dann jagt ihr ab jetzt mit."
                    else
                        "Dann ist eure Runde vorbei. Geht zur Homebase."
                )
            },
            confirmButton = { Button({ container.repo.send(ReportCaught); confirmJoker = null }) { Text("Ja, wurde gejagt") } },
            dismissButton = { TextButton({ confirmJoker = null }) { Text("Nein") } },
        )
    }

    // Choosing a joker is mandatory: there is no dismiss action and no confirm button. The dialog
    // stays until the game reports a joker for this player, and each tap sends another
    // ChooseJoker.
    if (game.me.joker == null) {
        val role = game.me.role
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Joker wählen") },
            text = {
                Column {
                    for (joker in Joker.forRole(role)) {
                        TextButton({ container.repo.send(ChooseJoker(joker)) }) {
                            Text("${joker.label}: ${explain(joker)}")
                        }
                    }
                }
            },
            confirmButton = {},
        )
    }

    // Bottom padding adds the caller's inset to the base 16dp. For example, a 24dp inset gives
    // 40dp.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .padding(bottom = bottomInset + 16.dp)
    ) {
        // weight(1f) lets the name take the remaining width, so the refresh button stays at the
        // end of the row.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "${game.me.name} · ${game.me.role.label}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton({ container.repo.send(RequestState) }) { Text("Aktualisieren") }
        }
        Spacer(Modifier.height(6.dp))
        // Branch order matters. The caught check must come before the plain SPIEL branch, or
        // caught players would see "Runde läuft".
        val stateText = when {
            game.state == GameState.SPIEL && game.me.status == PlayerStatus.GEFANGEN ->
                if (game.me.role == Role.GEIST) "RUNDE ÜBERSTANDEN · Spektator-Modus aktiv."
                else "RUNDE ÜBERSTANDEN · Geht jetzt zur Homebase."
            game.state == GameState.LOBBY -> "Lobby · wartet auf Start"
            game.state == GameState.SPIEL -> "Runde läuft · Sichtbarkeit: ${game.me.visibleReason.label()}"
            game.state == GameState.BEENDET -> "Spiel beendet"
            else -> "Runde abgeholt · du bist weiter im Spiel"
        }.let { if (event != null) "$it\n\n$event" else it }
        InfoBanner(stateText, Modifier.fillMaxWidth())

        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text("Fehler: $error", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))

        // Any state without a branch here shows only the banner and the header row.
        when (game.state) {
            GameState.LOBBY -> LobbyView(game, container)
            GameState.SPIEL -> SpielView(game, container, showCaught)
            GameState.BEENDET -> WinOverlay(game, container)
        }
    }
}

@Composable
private fun VisibleReason.label(): String = when (this) {
    VisibleReason.LIVE -> "ihr seid gerade live sichtbar"
    VisibleReason.PING -> "ihr seid gepingt"
    VisibleReason.UNKNOWN -> "unbekannt"
}
