package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.protocol.AdminUpsertTeam
import de.vellerex.burghunt.shared.protocol.GameInfo

/** Admin-Tab zum Anlegen neuer Teams: Name, Rolle und eine noch freie Farbe. */
@Composable
private fun AdminTeamsTab(
    container: AppContainer,
    info: GameInfo,
) {
    var newName by remember { mutableStateOf("") }
    var newRole by remember { mutableStateOf(Role.GEJAGT) }
    // The first color is preselected even if another team already uses it, and its chip stays
    // enabled until a different color is picked.
    var newColor by remember { mutableStateOf(TeamColor.entries.first()) }
    // This is recomputed from `info` on every recomposition, so chips lock as soon as new teams
    // arrive.
    val used = info.teams.map { it.color }.toSet()
    // Input is cut to 24 characters; a longer paste keeps only the first 24.
    OutlinedTextField(
        value = newName, onValueChange = { newName = it.take(24) },
        label = { Text("Teamname (optional)") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = newRole == Role.GEJAGT, onClick = { newRole = Role.GEJAGT }, label = { Text("Gejagt") })
        FilterChip(selected = newRole == Role.FAENGER, onClick = { newRole = Role.FAENGER }, label = { Text("Fänger") })
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TeamColor.entries.forEach { c ->
            // Farben anderer Teams sind gesperrt, die aktuell gewählte bleibt wählbar
            val taken = c in used && c != newColor
            FilterChip(
                selected = newColor == c, onClick = { newColor = c }, label = { Text(c.label) },
                enabled = !taken,
            )
        }
    }
    // A blank name falls back to the color label. Only the name is cleared after sending, and the
    // button is disabled once eight teams exist.
    Button(
        onClick = {
            container.repo.send(AdminUpsertTeam(null, newName.ifBlank { newColor.label }, newColor, newRole))
            newName = ""
        },
        enabled = info.teams.size < 8,
    ) { Text("Team hinzufügen") }
}
