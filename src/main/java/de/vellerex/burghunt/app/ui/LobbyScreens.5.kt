package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.protocol.AdminCreateTeam
import de.vellerex.burghunt.shared.protocol.AdminRemoveTeam
import de.vellerex.burghunt.shared.protocol.AdminTeamSpec
import de.vellerex.burghunt.shared.protocol.GameInfo

private fun readLatLng(state: MutableState<LatLng?>): LatLng? = state.value

private fun readFloat(state: MutableState<Float>): Float = state.value

private fun writeFloat(state: MutableState<Float>, f: Float) {
    state.value = f
}

private fun readDrawMode(state: MutableState<DrawMode>): DrawMode = state.value

private fun onFieldTap(
    list: SnapshotStateList<LatLng>,
    mode: MutableState<DrawMode>,
    point: MutableState<LatLng?>,
    tap: LatLng,
) {
    // In ECKEN mode each tap is appended as a further corner. Any other mode overwrites the single
    // point instead.
    if (readDrawMode(mode) == DrawMode.ECKEN) list.add(tap) else setLatLng(point, tap)
}

@Composable
private fun AdminTeamsTab(container: AppContainer, info: GameInfo) {
    var teamName by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(Role.GEJAGT) }
    // This set is the remember key below. Keys compare by equality, so an equal set rebuilt on
    // recomposition keeps the user's pick, while a newly taken color resets it.
    val usedColors = info.teams.map { it.color }.toSet()
    // Preselect the first color no team has taken yet
    var teamColor by remember(usedColors) {
        // If every color is taken, this falls back to ROT. ROT is then in usedColors, so the
        // create button stays disabled.
        mutableStateOf(TeamColor.entries.firstOrNull { it !in usedColors } ?: TeamColor.ROT)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard("Teams") {
            info.teams.forEach { team ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TeamBadge(team, Modifier.weight(1f))
                    TextButton(onClick = { container.repo.send(AdminRemoveTeam(team.teamId)) }) {
                        Text("Löschen")
                    }
                }
            }
            if (info.teams.isEmpty()) {
                Text("Noch keine Teams. Für Gnandstein: zwei Fänger-Teams, vier bis fünf Gejagten-Teams.")
            }
        }

        SectionCard("Neues Team") {
            AdminTeamColorRow(teamColor, usedColors) { teamColor = it }
            OutlinedTextField(teamName, { teamName = it }, label = { Text("Teamname") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            AdminRolePicker(role) { role = it }
            SizeHint(role == Role.FAENGER)
            // A blank or whitespace-only name becomes "Team <color title>". Creation also needs a
            // free color and fewer than info.maxTeams teams. Only name and role are reset after
            // sending. The color moves on once the new team appears in usedColors.
            Button(
                onClick = {
                    val name = teamName.trim().ifEmpty { "Team ${teamColor.title}" }
                    container.repo.send(AdminCreateTeam(
                        AdminTeamSpec(name, teamColor, role, GnandsteinDefaults.hints(role)),
                    ))
                    teamName = ""; role = GnandsteinDefaults.STARTROLLE
                },
                enabled = teamColor !in usedColors && info.teams.size < info.maxTeams,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Team anlegen") }
        }

        SectionCard("Spieler zuteilen") {
            // Admins are never offered for team assignment.
            info.players.filterNot { it.isAdmin }.forEach { player ->
                PlayerAssignRow(container, info, player)
            }
            // all() is true on an empty list, so this hint also shows when no players are listed
            // at all.
            if (info.players.all { it.isAdmin }) {
                Text("Noch niemand beigetreten. Code und QR-Code stehen im Start-Tab.")
            }
        }
    }
}

@Composable
private fun AdminTeamColorRow(
    teamColor: TeamColor,
    usedColors: Set<TeamColor>,
    onPick: (TeamColor) -> Unit,
) {
    Text("Teamfarbe")
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Taken colors still get a chip, only disabled, so the row keeps the same order and
        // length.
        TeamColor.entries.forEach { c ->
            FilterChip(
                selected = teamColor == c,
                onClick = { onPick(c) },
                enabled = c !in usedColors,
                leadingIcon = {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(c.swatch()))
                },
                label = { Text(c.title) },
            )
        }
    }
}

@Composable
private fun AdminRolePicker(role: Role, onPick: (Role) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RoleChip("Gejagt", role == Role.GEJAGT) { onPick(Role.GEJAGT) }
        RoleChip("Fänger", role == Role.FAENGER) { onPick(Role.FAENGER) }
    }
}
