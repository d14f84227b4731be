package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.shared.protocol.TeamInfo

// The team picker dialog, which lists the teams still in the game and reports the team a player taps.

@Composable
private fun ChooseTeam(title: String, teams: List<TeamInfo>, onDismiss: () -> Unit, onPick: (TeamInfo) -> Unit) {
    // The confirm slot is left empty, so a team is chosen only by tapping its button; a tap
    // outside or the dismiss button calls onDismiss.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // With no teams, a notice replaces the buttons and the dialog can only be
                // dismissed.
                if (teams.isEmpty()) Text("Kein Team mehr im Spiel.")
                // Picking does not call onDismiss here.
                for (t in teams) OutlinedButton(onClick = { onPick(t) }, modifier = Modifier.fillMaxWidth()) { TeamBadge(t) }
            }
        })
}
