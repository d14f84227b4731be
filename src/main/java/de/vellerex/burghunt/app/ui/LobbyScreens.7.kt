package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.AdminAssignPlayer
import de.vellerex.burghunt.shared.protocol.AdminRemovePlayer
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerInfo

// One player in the lobby: team picker, team-device checkbox for hunted teams, and a remove button.
@Composable
private fun PlayerAssignRow(container: AppContainer, game: GameInfo, p: PlayerInfo) {
    var expanded by remember { mutableStateOf(false) }
    // Null when the player has no team or the team id is not in game.teams; then the button shows
    // the placeholder and the team-device row is hidden.
    val team = game.teams.firstOrNull { it.teamId == p.teamId }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Box {
                OutlinedButton(onClick = { expanded = true }) {
                    Text(team?.name ?: "Team wählen")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Picking a team from this menu always sends the team-device flag as false;
                    // only the checkbox below ever sends true.
                    game.teams.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.name) },
                            onClick = {
                                container.repo.send(AdminAssignPlayer(p.playerId, t.teamId, false))
                                expanded = false
                            },
                        )
                    }
                }
            }
        }
        if (team?.role == Role.GEJAGT) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // teamDevice holds a single player id, so at most one row per team shows as
                // checked. The box has no local state and changes only when updated game data
                // arrives.
                val isDevice = team.teamDevice == p.playerId
                Checkbox(
                    checked = isDevice,
                    onCheckedChange = {
                        container.repo.send(
                            AdminAssignPlayer(p.playerId, team.teamId, it)
                        )
                    },
                )
                Text("Team-Handy (dessen Standort zählt)", style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))
            // Sends the removal at once, with no confirmation step.
            TextButton(onClick = { container.repo.send(AdminRemovePlayer(p.playerId)) }) {
                Text("Entfernen")
            }
        }
    }
}
