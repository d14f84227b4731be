/*
 * Renders the pre-game lobby in Jetpack Compose. Players get one screen with their team, a
 * readiness checklist and the field map, while the admin gets tabs for start, play area, teams and
 * rules. Each screen reads server state from the GameInfo and PlayerView it is given, plus flows
 * on the AppContainer's repo, the offline maps and GameService, and recomposes when any of them
 * changes. Area and rule edits are kept as local drafts. Every admin change reaches the server
 * only as a protocol message sent through container.repo.send, so the lists on screen change only
 * when a new GameInfo arrives. The start button is gated by startProblems, and the team and rules
 * forms check their input before sending.
 */
package de.vellerex.burghunt.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.map.GameMap
import de.vellerex.burghunt.app.map.MapData
import de.vellerex.burghunt.app.map.OfflineMaps
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.AfterCatch
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.protocol.AdminAssignPlayer
import de.vellerex.burghunt.shared.protocol.AdminRemovePlayer
import de.vellerex.burghunt.shared.protocol.AdminRemoveTeam
import de.vellerex.burghunt.shared.protocol.AdminSetArea
import de.vellerex.burghunt.shared.protocol.AdminSetConfig
import de.vellerex.burghunt.shared.protocol.AdminSetHomebase
import de.vellerex.burghunt.shared.protocol.AdminStart
import de.vellerex.burghunt.shared.protocol.AdminUpsertTeam
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerInfo
import de.vellerex.burghunt.shared.protocol.PlayerView

// ===================== Spieler-Lobby =====================

@Composable
fun PlayerLobbyScreen(
    container: AppContainer,
    session: Session,
    info: GameInfo,
    view: PlayerView,
    onLeave: () -> Unit,
) {
    // Each collectAsState below recomposes this screen when its flow emits. rememberChecks turns
    // the connection, last local fix, map download progress and service state into the checklist
    // shown in the Vorab-Check card.
    val ctx = LocalContext.current
    val conn by container.repo.conn.collectAsState()
    val lastFix by container.repo.lastLocalFix.collectAsState()
    val downloadProgress by container.offlineMaps.progress.collectAsState()
    // running is a flow held by GameService itself rather than the container. It also serves as
    // the player's ready flag passed to VorabCheckContent.
    val running by GameService.running.collectAsState()
    val checks = rememberChecks(conn, lastFix, downloadProgress, running)

    // myTeam is null both while the player has no teamId and when the teamId names a team missing
    // from info.teams. Either way the card shows the waiting text instead of a badge.
    val myTeam = info.teams.firstOrNull { it.teamId == view.me.teamId }

    // Offline-Kartenausschnitt für das Spielfeld sichern, sobald der GameService läuft.
    LaunchedEffect(running, info.area) {
        // The effect restarts whenever running or the area list changes, but ensure is only called
        // while the service runs. A new area sent during a running service therefore leads to a
        // fresh ensure call with that area.
        if (running) container.offlineMaps.ensure(info.area)
    }

    // The column scrolls vertically so the leave button stays reachable below the 260 dp map card.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(info.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Runde ${info.round} · Code ${info.joinCode}", style = MaterialTheme.typography.bodyMedium)
        PlayerName(session)

        SectionCard("Dein Team") {
            if (myTeam == null) {
                Text("Die Spielleitung teilt dich gleich einem Team zu.")
            } else {
                TeamBadge(myTeam)
                // Only shown on the phone whose player the server marks as team device; other team
                // members see nothing here.
                if (view.me.isTeamDevice) {
                    Text(
                        "Dieses Handy ist euer Team-Handy: Nur sein Standort zählt im Spiel.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Teammates are every player with the same teamId except this session's own
                // player. joinToString separates with ", ", so players named A and B give "A, B".
                val teammates = info.players.filter { it.teamId == myTeam.teamId && it.playerId != session.playerId }
                    .joinToString { it.name }
                // An empty string means the player is alone in the team, so the line is left out.
                if (teammates.isNotEmpty()) {
                    Text("Mit dir im Team: $teammates")
                }
            }
        }

        SectionCard("Vorab-Check") {
            // ctx is passed down because GameService.start needs a Context and VorabCheckContent
            // does not read LocalContext itself.
            VorabCheckContent(checks, ctx, running)
        }

        // A polygon needs at least three corners, so with fewer the whole map card is left out
        // instead of drawing a broken area.
        if (info.area.size >= 3) {
            SectionCard("Spielfeld") {
                Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.TopStart) {
                    // serverNow() is called during composition, so MapData carries the value from
                    // the latest recomposition, not a continuously updated clock.
                    GameMap(
                        MapData(
                            area = info.area,
                            homebase = info.homebase,
                            markers = view.markers,
                            serverNow = container.repo.serverNow(),
                        ),
                        Modifier.fillMaxSize(),
                        fitKey = info.area,
                    )
                }
            }
        }

        // This screen sends nothing itself when leaving; it only calls onLeave and leaves the rest
        // to the caller.
        OutlinedButton(onClick = onLeave) { Text("Spiel verlassen") }
    }
}

/**
 * Checkliste und Bereit-Knopf des Vorab-Checks; [ready] ist true, solange der GameService läuft.
 */
@Composable
private fun VorabCheckContent(checks: Checks, context: Context, ready: Boolean) {
    // ready comes from GameService.running, so this switches to the confirmation text only once
    // the service reports itself running, not at the moment the button is pressed.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Der Checkliste folgt der Bereit-Button direkt — erst die rot
        // markierten Punkte beheben, dann ist der Button freigeschaltet.
        ChecksList(checks)
        if (!ready) {
            // enabled follows checks.readyAllowed, and the hint below appears exactly when it is
            // false, so a disabled button always comes with an explanation.
            Button(modifier = Modifier.fillMaxWidth(),
                enabled = checks.readyAllowed,
                onClick = { GameService.start(context) }) {
                Text("Ich bin bereit und die Einweisung gelesen")
            }
            if (!checks.readyAllowed) {
                Text("Erst die rot markierten Punkte beheben.",
                    style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // hidden is used here as a text color, the same one AdminStartTab uses for its
            // all-ready message.
            Text("Bereit! Jetzt darf der Bildschirm aus, das Handy kommt in die Tasche.",
                color = hidden, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Der eigene Spielname, unter dem die anderen dieses Handy sehen. */
@Composable
private fun PlayerName(session: Session) {
    // Reads the name stored in the session, not the entry in info.players, so it shows the name
    // this device joined with.
    Text("Du spielst als ${session.playerName}", style = MaterialTheme.typography.bodyMedium)
}

// ===================== Spielleitungs-Lobby =====================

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
    // The tab index lives only in remember, so it survives recomposition but starts again at 0
    // (Start) whenever this composable re-enters the composition.
    var tab by remember { mutableIntStateOf(0) }
    // The order of these titles must match the indices in the when below; adding or moving a tab
    // means changing both.
    val tabs = listOf("Start", "Spielfeld", "Teams", "Regeln")
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // Only the chosen tab is composed. State remembered inside a tab, such as the field drafts
        // or the rule inputs, is therefore dropped when switching away and rebuilt from info on
        // return.
        when (tab) {
            0 -> AdminStartTab(container, session, info, view)
            1 -> AdminFieldTab(container, info, view)
            2 -> AdminTeamsTab(container, info)
            // The rules tab receives only the config, so its drafts depend on that object alone.
            3 -> AdminRulesTab(container, info.config)
        }
    }
}

/**
 * Was einen Start noch blockiert, als lesbare Meldungen.
 */
private fun startProblems(info: GameInfo): List<String> = buildList {
    // Messages are collected in a fixed order: polygon errors, homebase, missing roles, then
    // per-team checks. Each validator message gets the "Spielfeld: " prefix. An empty list is the
    // only state that enables the start button.
    for (problem in Polygon(info.area).validate()) add("Spielfeld: $problem")
    if (info.homebase == null) add("Die Homebase fehlt")
    // A team counts as hunter or hunted only by its role. Each list drives both the "no team of
    // this role" check and the per-team checks below.
    val hunters = info.teams.filter { it.role == Role.FAENGER }
    val hunted = info.teams.filter { it.role == Role.GEJAGT }
    if (hunters.isEmpty()) add("Es gibt kein Fänger-Team")
    if (hunted.isEmpty()) add("Es gibt kein Gejagten-Team")
    // A hunter team passes as soon as any player carries its teamId; no device is required for
    // hunters.
    for (team in hunters)
        if (info.players.none { it.teamId == team.teamId })
            add("Fänger-Team ${team.name} hat niemanden")
    for (team in hunted) {
        // A hunted team needs a teamDevice id that belongs to a player who is in info.players and
        // on this team. For example, if teamDevice holds the id of a player now on another team,
        // the teamId test fails and the team is reported.
        val device = team.teamDevice
        if (device == null || info.players.none { it.playerId == device && it.teamId == team.teamId })
            add("Team ${team.name} hat kein Team-Handy")
    }
}

/**
 * Start tab with the join code and QR codes, the joined players with their online state, this
 * phone's own checklist, and the start button. It collects the same four flows as the player
 * lobby, so the admin phone goes through the same checks.
 */
@Composable
private fun AdminStartTab(container: AppContainer, session: Session, info: GameInfo, view: PlayerView) {
    val ctx = LocalContext.current
    val conn by container.repo.conn.collectAsState()
    val fix by container.repo.lastLocalFix.collectAsState()
    val progress by container.offlineMaps.progress.collectAsState()
    val service by GameService.running.collectAsState()
    val checks = rememberChecks(conn, fix, progress, service)
    // Recomputed on every recomposition from the current info, so the start button unlocks as soon
    // as a GameInfo arrives that clears the last problem.
    val problems = startProblems(info)

    // Läuft der Dienst, die Offlinekarten für das Spielgebiet vorab laden.
    LaunchedEffect(service, info.area) {
        // Same rule as in the player lobby: ensure runs only while the service is running, and
        // again whenever the area changes.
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
                    // The left code encodes what joinQr builds from the join code. The right one
                    // is the session's serverUrl with "/download/" appended.
                    QrCode(joinQr(info.joinCode), 150.dp)
                    Text("Code", style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    QrCode(session.serverUrl + "/download/", 150.dp)
                    Text("App-Download", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The PIN line only appears when this session holds an admin PIN.
            session.adminPin?.let { pin ->
                Text("Spielleitungs-PIN: $pin. Auf einen Zettel schreiben: Damit übernimmt ein anderes Handy, falls dieses ausfällt.")
            }
        }

        // Admins are excluded both from the count in the title and from the list below.
        SectionCard("Wer ist da (${info.players.count { !it.isAdmin }})") {
            // Device status comes from view.admin. When that is null the map is empty, and every
            // player shows the hollow dot without a location note.
            val devicesById = view.admin?.devices.orEmpty().associateBy { it.playerId }
            for (p in info.players.filter { !it.isAdmin }) {
                val dev = devicesById[p.playerId]
                // Players whose teamId matches no team are listed as "ohne Team".
                val team = info.teams.find { it.teamId == p.teamId }
                val dot = if (dev?.online == true) "●" else "○"
                // Only whether lastFixAtMs is set matters here: any recorded fix adds " · Standort
                // ok", and no fix adds nothing.
                val fixAge = dev?.lastFixAtMs?.let { " · Standort ok" } ?: ""
                Text("$dot ${p.name} · ${team?.name ?: "ohne Team"}$fixAge")
            }
        }

        SectionCard("Dein Handy") {
            ChecksList(checks)
            // Once the service runs, the button disappears and only the checklist remains.
            // Starting the service here also triggers the offline map effect above.
            if (!service) {
                Button(onClick = { GameService.start(ctx) }, enabled = checks.readyAllowed) {
                    Text("Offlinekarten zur Probe laden")
                }
            }
        }

        SectionCard("Start") {
            if (problems.isEmpty()) {
                Text("Alles bereit.", color = hidden)
            } else {
                problems.forEach { Text("• $it", color = danger) }
            }
            // Sends the bare AdminStart object. The button stays disabled while startProblems has
            // any entry, so it can only be pressed with a setup that is complete as this client
            // sees it.
            Button(
                onClick = { container.repo.send(AdminStart) },
                modifier = Modifier.fillMaxWidth(),
                enabled = problems.isEmpty(),
            ) { Text("Spiel starten") }
            // clock formats the configured durations, so this hint follows whatever config the
            // server last sent in info.
            Text(
                "Nach dem Start läuft erst der Vorsprung (${clock(info.config.headStartMs)}), dann die Jagd (${clock(info.config.huntMs)}).",
                style = MaterialTheme.typography.bodySmall,
            )
        }

    }
}

// Admin editor for the play area polygon and the homebase.
@Composable
private fun AdminFieldTab(container: AppContainer, info: GameInfo, view: PlayerView) {
    // Collected with null as the start value, so the "hier" buttons start disabled until a fix
    // arrives.
    val me by container.repo.lastLocalFix.collectAsState(null)
    // The draft is seeded from info.area once and remembered without a key. Later area updates
    // from the server therefore do not overwrite edits, while leaving the tab drops the draft.
    val corners = remember { mutableStateListOf<LatLng>().apply { addAll(info.area) } }
    // The center is kept as a MutableState object as well as a delegated var, because onMapTap is
    // a plain function and needs the state object to write into.
    val homebaseCenterState = remember { mutableStateOf(info.homebase?.center) }
    var homebaseCenter by homebaseCenterState
    // Radius draft in meters as a Float for the slider. Without a saved homebase it starts at 25,
    // and it is turned back into a Double whenever a Homebase is built.
    var homebaseRadius by remember { mutableStateOf((info.homebase?.radiusM ?: 25.0).toFloat()) }
    // Like the center, the mode is held as a state object so onMapTap can read it.
    val modeState = remember { mutableStateOf(DrawMode.ECKEN) }
    var mode by modeState

    // Rebuilt from a copy of the corners on each recomposition, which follows every add or remove
    // on the state list.
    val polygon = Polygon(corners.toList())
    // An empty draft shows no validator messages. The send button still stays disabled, because it
    // needs at least three corners.
    val problems = if (corners.isEmpty()) emptyList() else polygon.validate()
    val here = me?.let { LatLng(it.lat, it.lon) }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the map all the height left over by the controls column below.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The draft corners go in both as drawing and as area, and the homebase preview uses
            // the live slider radius, so the map shows unsent edits. On a long press, minByOrNull
            // returns null for an empty list, so nothing is removed.
            GameMap(
                MapData(
                    drawing = corners.toList(),
                    homebase = homebaseCenter?.let { Homebase(it, homebaseRadius.toDouble()) },
                    markers = view.markers,
                    area = corners.toList(),
                    serverNow = container.repo.serverNow(),
                ),
                Modifier.fillMaxSize(),
                info.area.size,
                onTap = { p -> onMapTap(corners, modeState, homebaseCenterState, p) },
                // langes Drücken löscht die nächste Ecke
                onLongTap = { p ->
                    corners.minByOrNull { Geo.distanceM(it, p) }?.let(corners::remove)
                },
            )
        }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting a chip only changes how the next map tap is read; existing corners and
                // the homebase center stay as they are.
                FilterChip(selected = mode == DrawMode.ECKEN, onClick = { mode = DrawMode.ECKEN },
                    label = { Text("Ecken zeichnen") })
                FilterChip(selected = mode == DrawMode.HOMEBASE, onClick = { mode = DrawMode.HOMEBASE },
                    label = { Text("Homebase zeichnen") })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The null check inside is what smart-casts here for add. The enabled flag alone
                // tells the compiler nothing.
                OutlinedButton(
                    onClick = { if (here != null) corners.add(here) },
                    enabled = here != null,
                ) { Text("+ Ecke hier") }
                OutlinedButton(
                    onClick = { if (here != null) homebaseCenter = here },
                    enabled = here != null,
                ) { Text("Homebase hier") }
                // Removes the end of the list, which is the most recently added corner, not the
                // one last touched by a long press.
                OutlinedButton(
                    onClick = { if (corners.isNotEmpty()) corners.removeAt(corners.lastIndex) },
                ) { Text("− Ecke") }
                // Clears only the corner draft; the homebase center and radius stay.
                OutlinedButton(onClick = { corners.clear() }) { Text("Zurücksetzen") }
            }
            // The area figure is polygon.areaM2 formatted by OfflineMaps.km2. The location hint is
            // appended only while no fix is known.
            Text(
                "${corners.size} Ecken · ${OfflineMaps.km2(polygon.areaM2())}" +
                    if (here == null) " · Für „hier\" erst im Start-Tab den Standort einschalten" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            problems.forEach {
                Text(it, color = danger, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label truncates the radius to whole meters, e.g. 37.8 shows as 37 m.
                Text("Homebase ${homebaseRadius.toInt()} m", modifier = Modifier.width(130.dp))
                // The slider only produces values from 10 to 100 m. Each change goes straight into
                // the draft and the map preview.
                Slider(
                    value = homebaseRadius,
                    onValueChange = { homebaseRadius = it },
                    valueRange = 10f..100f,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sends a copy of the draft corners. Sending requires at least three corners and
                // no validator problems.
                Button(
                    onClick = { container.repo.send(AdminSetArea(corners.toList())) },
                    enabled = corners.size >= 3 && problems.isEmpty(),
                ) { Text("Polygon senden") }
                // Copying homebaseCenter into a local lets the null check and the use see the same
                // value. The radius sent is the slider value at the moment of the press.
                Button(
                    onClick = {
                        val c = homebaseCenter
                        if (c != null) container.repo.send(AdminSetHomebase(Homebase(c, homebaseRadius.toDouble())))
                    },
                    enabled = homebaseCenter != null,
                ) { Text("Homebase senden") }
            }
            // Shows what the server last sent, which can differ from the draft above until the
            // draft is sent and comes back in info.
            if (info.area.isNotEmpty()) {
                Text(
                    "Gespeichert: ${info.area.size} Ecken" +
                        if (info.homebase != null) ", Homebase gesetzt" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Tipp: Straßen gehören nach draußen. Langer Druck auf die Karte löscht die nächste Ecke.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun readLatLng(state: MutableState<LatLng?>): LatLng? = state.value

private fun readFloat(state: MutableState<Float>): Float = state.value

private fun writeFloat(state: MutableState<Float>, f: Float) {
    state.value = f
}

private fun setLatLng(state: MutableState<LatLng?>, p: LatLng?) {
    state.value = p
}

private fun readDrawMode(state: MutableState<DrawMode>): DrawMode = state.value

/**
 * Called from the map's tap callback. In ECKEN mode the tap becomes a new last corner; in any
 * other mode it replaces the homebase center. Both writes go to state objects owned by
 * AdminFieldTab, so the tab recomposes with the change.
 */
private fun onMapTap(
    list: SnapshotStateList<LatLng>,
    mode: MutableState<DrawMode>,
    point: MutableState<LatLng?>,
    tap: LatLng,
) {
    if (readDrawMode(mode) == DrawMode.ECKEN) list.add(tap) else setLatLng(point, tap)
}

/** Admin-Tab zum Anlegen neuer Teams: Name, Rolle und eine noch freie Farbe. */
@Composable
private fun AdminTeamsTab(container: AppContainer, info: GameInfo) {
    // Form drafts for a new team. They survive recomposition but not a switch to another tab.
    var teamName by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(Role.GEJAGT) }
    // This is recomputed from `info` on every recomposition, so chips lock as soon as new teams
    // arrive.
    // This set is the remember key below. Keys compare by equality, so an equal set rebuilt on
    // recomposition keeps the user's pick, while a newly taken color resets it.
    val usedColors = info.teams.map { it.color }.toSet()
    // Preselect the first color no team has taken yet
    var teamColor by remember(usedColors) {
        // Example: if the teams already use the first two entries of TeamColor.entries, the third
        // is preselected. With every color taken it falls back to ROT, which is then in usedColors
        // and keeps the create button disabled.
        mutableStateOf(TeamColor.entries.firstOrNull { it !in usedColors } ?: TeamColor.ROT)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each delete sends AdminRemoveTeam at once, without confirmation. The row disappears only
        // when the next GameInfo no longer has the team.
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
            // take(24) cuts typed or pasted input after 24 characters, so the draft can never be
            // longer than that.
            OutlinedTextField(
                value = teamName, onValueChange = { teamName = it.take(24) },
                label = { Text("Teamname (optional)") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            AdminRolePicker(role) { role = it }
            // The hint follows the selected role and restates what startProblems later checks for
            // that kind of team.
            SizeHint(role == Role.FAENGER)
            // A blank or whitespace-only name becomes "Team <color label>". Creation also needs a
            // free color and fewer than 8 teams. Only name and role are reset after
            // sending. The color moves on once the new team appears in usedColors.
            Button(
                onClick = {
                    val name = teamName.trim().ifEmpty { "Team ${teamColor.label}" }
                    container.repo.send(AdminUpsertTeam(null, name, teamColor, role))
                    teamName = ""; role = Role.GEJAGT
                },
                enabled = teamColor !in usedColors && info.teams.size < 8,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Team anlegen") }
        }

        // Admins are never offered for assignment. Every other player gets a row whose controls
        // send changes immediately.
        SectionCard("Spieler zuteilen") {
            info.players.filterNot { it.isAdmin }.forEach { player ->
                PlayerAssignRow(container, info, player)
            }
            // all is also true for an empty list, so the hint appears both when nobody has joined
            // and when only admins are present.
            if (info.players.all { it.isAdmin }) {
                Text("Noch niemand beigetreten. Code und QR-Code stehen im Start-Tab.")
            }
        }
    }
}

/**
 * Color picker for a new team. It scrolls horizontally because every TeamColor entry gets its own
 * chip, and the caller keeps the selection and receives changes through onPick.
 */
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
        TeamColor.entries.forEach { c ->
            // Farben anderer Teams sind gesperrt, die aktuell gewählte bleibt wählbar
            val taken = c in usedColors && c != teamColor
            // In the fallback case the selected color is itself taken; its chip stays enabled, but
            // the create button checks usedColors on its own.
            FilterChip(
                selected = teamColor == c,
                onClick = { onPick(c) },
                enabled = !taken,
                leadingIcon = {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(c.swatch()))
                },
                label = { Text(c.label) },
            )
        }
    }
}

/**
 * Two-chip role picker. The caller owns the state and receives the picked role through onPick.
 */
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

/**
 * Thin FilterChip wrapper so both role chips share one call shape.
 */
@Composable
private fun RoleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
    )
}

/** Was ein Team der gewählten Rolle zum Start braucht (siehe startProblems). */
@Composable
private fun SizeHint(hunter: Boolean) {
    Text(
        if (hunter) "Ein Fänger-Team braucht mindestens eine Person."
        else "Ein Gejagten-Team braucht ein Team-Handy: unter „Spieler zuteilen“ ankreuzen.",
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Die Teamfarbe als Compose-Farbe. */
private fun TeamColor.swatch() = Color(argb)

// One player in the lobby: team picker, team-device checkbox for hunted teams, and a remove button.
@Composable
private fun PlayerAssignRow(container: AppContainer, game: GameInfo, p: PlayerInfo) {
    // Menu open flag, local to this row; each row has its own.
    var expanded by remember { mutableStateOf(false) }
    // team is null for unassigned players and for a teamId no longer in the list, and the button
    // then reads "Team wählen".
    val team = game.teams.firstOrNull { it.teamId == p.teamId }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Box {
                OutlinedButton(onClick = { expanded = true }) {
                    Text(team?.name ?: "Team wählen")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Every team is offered, including the current one. A pick sends
                    // AdminAssignPlayer with false as its third argument, the same parameter the
                    // checkbox below sets to its new value.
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
        // The device checkbox only exists for hunted teams. team is smart-cast to non-null inside,
        // since a null team cannot have role GEJAGT.
        if (team?.role == Role.GEJAGT) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check state comes from the server's teamDevice, not from local state. A
                // click only sends the request, and the box flips once the updated GameInfo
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
            // Removal is sent immediately, without confirmation.
            TextButton(onClick = { container.repo.send(AdminRemovePlayer(p.playerId)) }) {
                Text("Entfernen")
            }
        }
    }
}

@Composable
private fun PlayerAssignRow(info: PlayerInfo, game: GameInfo, container: AppContainer) {
    var open by remember { mutableStateOf(false) }
    // PlayerInfo carries only the teamId; the name comes from the game's team list.
    val teamName = game.teams.firstOrNull { it.teamId == info.teamId }?.name
    Box {
        TextButton({ open = true }) {
            Text(if (teamName != null) "$teamName →" else "(kein Team) →")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem({ Text("(kein Team)") }, {
                open = false; container.repo.send(AdminAssignPlayer(info.playerId, null))
            })
            // Gerät nur übernehmen, wenn das Ziel ein gejagtes Team ohne eigenes Gerät ist.
            game.teams.forEach { t ->
                DropdownMenuItem({ Text("${t.name} (${label(t.role)})") }, {
                    open = false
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
    // Every draft is keyed to config, so when a changed config arrives all unsaved edits are
    // replaced by its values. Minutes come from integer division, so 90_500 ms shows as 1.
    var head by remember(config) { mutableStateOf((config.headStartMs / 60_000L).toString()) }
    // Ping interval and jitter are edited in whole seconds, e.g. 45_000 ms shows as 45.
    var pingI by remember(config) { mutableStateOf((config.pingIntervalMs / 1_000L).toString()) }
    var pingJ by remember(config) { mutableStateOf((config.pingJitterMs / 1_000L).toString()) }
    // toInt truncates the meter limit, so 150.7 m shows as 150 and is saved back as 150.0.
    var bounds by remember(config) { mutableStateOf(config.outOfBoundsLimitM.toInt().toString()) }
    var showdown by remember(config) { mutableStateOf((config.showdownLastMs / 60_000L).toString()) }
    // A config without a RADAR entry shows 1, and saving always writes an explicit RADAR count.
    var jokerRadar by remember(config) { mutableStateOf((config.jokersPerTeam[Joker.RADAR] ?: 1).toString()) }
    // elegant → INFEKTION
    // Any value other than INFEKTION shows unchecked and is saved as RAUS.
    var elegant by remember(config) { mutableStateOf(config.afterCatch == AfterCatch.INFEKTION) }
    // Any positive warning time shows the switch as on. Saving maps on to exactly 30_000 ms, so a
    // different stored warning time becomes 30 s once saved.
    var warn by remember(config) { mutableStateOf(config.pingWarningMs > 0) }
    var sosPause by remember(config) { mutableStateOf(config.sosPausesGame) }
    // Not keyed to config, so the message outlives a config change. It is cleared on each press.
    // Not keyed on config, so a message stays until the next save attempt.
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
            // These fields do no digit filtering while typing, so any text can be entered and is
            // only checked when saving.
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
                // Only the local draft changes here; the choice reaches the server with the next
                // successful save.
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
                bounds, { bounds = it }, label = { Text("Raus ab Abstand zum Spielfeld (Meter)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                showdown, { showdown = it }, label = { Text("Showdown ab (Restzeit letzte … Min.)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            // The message stays until the next press clears it. A successful save leaves it null.
            if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = {
                    error = null
                    val h = hunt.toIntOrNull()
                    val hd = head.toIntOrNull()
                    val pi = pingI.toIntOrNull()
                    val pj = pingJ.toIntOrNull()
                    val ob = bounds.toIntOrNull()
                    val sd = showdown.toIntOrNull()
                    val jr = jokerRadar.toIntOrNull()
                    if (h == null || h <= 0 || hd == null || hd < 0 || pi == null || pi <= 0 ||
                        pj == null || pj < 0 || ob == null || ob <= 0 || sd == null || sd < 0 ||
                        jr == null || jr < 0
                    ) {
                        // Reached when any draft is not a plain integer or lies outside its range.
                        // Hunt time, ping interval and bounds must be positive, while the others
                        // may be zero. toIntOrNull rejects blanks, decimals like 1.5 and values
                        // beyond Int.
                        error = "Ungültige Zahlen."
                        // Returns before the config is built, so nothing is sent and the drafts
                        // stay as typed.
                        return@Button
                    }
                    // The Long literals make each product Long, so large minute counts cannot overflow
                    // Int. For example, 60 minutes gives 3_600_000 ms. Only jokersPerTeam is merged
                    // from the current config: other jokers keep their counts and RADAR is replaced.
                    // Fields without a draft keep their current value through config.copy.
                    val updated = config.copy(
                        huntMs = h * 60_000L,
                        headStartMs = hd * 60_000L,
                        pingIntervalMs = pi * 1_000L,
                        pingJitterMs = pj * 1_000L,
                        outOfBoundsLimitM = ob.toDouble(),
                        showdownLastMs = sd * 60_000L,
                        jokersPerTeam = config.jokersPerTeam + (Joker.RADAR to jr),
                        afterCatch = if (elegant) AfterCatch.INFEKTION else AfterCatch.RAUS,
                        pingWarningMs = if (warn) 30_000L else 0L,
                        sosPausesGame = sosPause,
                    )
                    // The config is only sent when it validates; otherwise its messages are shown.
                    val problems = updated.validate()
                    error = problems.joinToString("\n").ifEmpty { null }
                    if (problems.isEmpty()) container.repo.send(AdminSetConfig(updated))
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label comes from SaveRulesLabel, which receives the button content's
                // RowScope as this.
                LobbyScreenComposables.SaveRulesLabel(this)
            }
        }
    }
}

// Numeric rule field: keeps only digits and at most four of them.
@Composable
private fun num(label: String, value: String, onChange: (String) -> Unit, hint: String) =
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(4)) },
        label = { Text(label) },
        supportingText = { Text(hint) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
    )

@Composable
private fun toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        Text(label, Modifier.weight(1f)); Switch(value, onChange)
    }
