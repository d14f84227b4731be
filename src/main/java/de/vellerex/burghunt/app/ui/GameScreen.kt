/*
 * Renders the live game screen: a full-screen map with status cards, banners, bottom controls and
 * dialogs layered on top, all driven by the latest PlayerView and GameInfo. GameScreen ticks a
 * server-aligned clock every 500 ms and subtracts the time elapsed since v.serverTimeMs from each
 * duration in the view, so countdowns keep running between updates. Player actions go through one
 * string state, `choice`, which picks the dialog to show; each dialog sends a protocol message
 * through c.repo.send and then resets the state. Admins get AdminPanel instead of the joker card,
 * and it shares a tab index and an end-game dialog flag with AdminPanelContent. Catch prompts and
 * pending joker choices come from the view itself and appear whenever it carries them.
 */
package de.vellerex.burghunt.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.data.ConnState
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.map.GameMap
import de.vellerex.burghunt.app.map.MapData
import de.vellerex.burghunt.app.map.ageText
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.AdminClearSos
import de.vellerex.burghunt.shared.protocol.AdminEnd
import de.vellerex.burghunt.shared.protocol.AdminPause
import de.vellerex.burghunt.shared.protocol.AdminPlaceJokerBox
import de.vellerex.burghunt.shared.protocol.AdminResolveCatch
import de.vellerex.burghunt.shared.protocol.AdminResume
import de.vellerex.burghunt.shared.protocol.AdminReviveTeam
import de.vellerex.burghunt.shared.protocol.AdminShowdown
import de.vellerex.burghunt.shared.protocol.AdminViewDto
import de.vellerex.burghunt.shared.protocol.AnswerCatch
import de.vellerex.burghunt.shared.protocol.ChooseJoker
import de.vellerex.burghunt.shared.protocol.ClaimCatch
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.MarkerKind
import de.vellerex.burghunt.shared.protocol.PlayerView
import de.vellerex.burghunt.shared.protocol.ReportCaught
import de.vellerex.burghunt.shared.protocol.Sos
import de.vellerex.burghunt.shared.protocol.TeamInfo
import de.vellerex.burghunt.shared.protocol.UseJoker
import de.vellerex.burghunt.shared.protocol.VisibleReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Body of the status card shown while a game is running.
@Composable
private fun ColumnScope.cardContent(
    view: PlayerView, pingMillis: Long?, role: Role,
    info: TeamInfo?, container: AppContainer, session: Session,
    remainingMillis: Long?, connState: State<ConnState>,
    action: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While paused the header reads "Pause" rather than the phase label, so the phase
            // itself is hidden during a pause.
            Text(
                text = if (view.paused) "Pause" else label(view.phase),
                modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            // The remaining time is formatted by clock(), so whatever that helper does with a null
            // value is what shows here.
            Text(
                "noch ${clock(remainingMillis)}",
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // The ping countdown is only meaningful in the JAGD phase, so it is hidden in every other
        // phase.
        if (view.phase == Phase.JAGD) {
            Text("Nächster Ping in ${clock(pingMillis)}", fontSize = 18.sp)
        }
        // In the head-start phase the text depends on role: FAENGER see the wait hint, and every
        // other role sees the run-and-hide text.
        if (view.phase == Phase.VORSPRUNG) {
            Text(
                if (role == Role.FAENGER) "Fänger warten an der Homebase."
                else "Lauft los und versteckt euch!"
            )
        }
        // This line is skipped entirely when no TeamInfo is given; the SHOWDOWN suffix follows
        // view.showdown, not the phase.
        info?.let {
            Text(
                "${it.name} · ${label(it.role)}${if (view.showdown) " · SHOWDOWN" else ""}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Any connection state other than ONLINE counts as offline here, and the warning also
        // shows how many location fixes the repository still has queued.
        if (connState.value != ConnState.ONLINE) {
            Text(
                "Keine Verbindung, ihr seid trotzdem im Spiel " +
                        "(${container.repo.pendingFixes} Standorte warten)",
                color = danger, style = MaterialTheme.typography.bodySmall
            )
        }
        // Admins get no leave button. The button only sets the shared action state to "leave", so
        // the confirmation has to be shown by whoever reads that state.
        if (!session.isAdmin) {
            TextButton(onClick = { action.value = "leave" }) { Text("Spiel verlassen") }
        }
    }
}

/**
 * Clears the shared action first so its dialog closes, stops the local GameService, and then ends
 * the game remotely inside a coroutine, because stopRemoteGame runs in scope.launch rather than in
 * the click handler.
 */
@Composable
internal fun stopButton(
    context: Context, scope: CoroutineScope,
    container: AppContainer, action: MutableState<String?>
) {
    Button(
        onClick = {
            action.value = null
            GameService.stop(context)
            scope.launch { stopRemoteGame(container) }
        }
    ) { Text("Spiel beenden") }
}

/**
 * Only resets the shared action state to null, which closes the dialog without sending anything.
 */
@Composable
internal fun dismissButton(action: MutableState<String?>) {
    TextButton(onClick = { action.value = null }) { Text("Abbrechen") }
}

// Live screen once the game is running: map with markers, status banners,
// joker buttons, catch claims.
// =============================================================================

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GameScreen(c: AppContainer, s: Session, info: GameInfo, v: PlayerView) {
    // The context is needed both to restart the GameService if it stops and to stop it when the
    // player leaves.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting these flows as state makes the screen recompose whenever the connection state,
    // the last local fix or the service's running flag changes.
    val connOuter by c.repo.conn.collectAsState()
    val lastFix by c.repo.lastLocalFix.collectAsState()
    val running by GameService.running.collectAsState()

    // Clock so that countdowns do not trail behind the server.
    var now by remember { mutableLongStateOf(c.repo.serverNow()) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves, so countdowns refresh twice a second.
    LaunchedEffect(Unit) {
        while (true) { now = c.repo.serverNow(); delay(500) }
    }
    // Safety net: if the service is not running, start it again from the UI.
    LaunchedEffect(running) {
        // Keyed on `running`, this reruns on every change of the flag but only acts when it turns
        // false.
        if (!running) GameService.start(ctx)
    }

    val me = v.me
    // Time passed since the server built this view; frozen while paused.
    val remaining = if (v.paused) 0L else (now - v.serverTimeMs).coerceAtLeast(0L)
    // Example: if phaseRemainingMs is 60000 and 20000 ms have passed since serverTimeMs, then
    // phaseLeft is 40000. Past the end it stays at 0 instead of going negative.
    val phaseLeft = v.phaseRemainingMs?.let { (it - remaining).coerceAtLeast(0L) }
    // Stays null when the view has no next ping, and a null value hides the ping line in the card.
    val nextPingLeft = v.nextPingInMs?.let { (it - remaining).coerceAtLeast(0L) }

    // Null when no team in info matches me.teamId; the card then shows "Admin" as its title.
    val myTeam = info.teams.firstOrNull { it.teamId == me.teamId }
    val role = me.role
    // Only a GEJAGT team that is still AKTIV gets the visibility ribbon; caught or eliminated
    // hunted teams get the status banner instead.
    val isHunted = role == Role.GEJAGT && me.status == TeamStatus.AKTIV
    // A counter, not a flag: the locate button increments it, and the map receives each new value
    // as a recenter request.
    var mapFocus by remember { mutableIntStateOf(0) }
    // Null means no dialog; the other values are "claim", "leave", "caught" and "joker:" followed
    // by a Joker constant name.
    var choice by remember { mutableStateOf<String?>(null) }

    // Admin mode for placing the joker box by tapping the map.
    val adminPlaceMode = remember { mutableStateOf(false) }

    // Without a server connection the client checks the last local fix against the field itself.
    val localOutOfFieldHint = connOuter != ConnState.ONLINE && lastFix != null && info.area.size >= 3 &&
        !Polygon(info.area).contains(LatLng(lastFix!!.lat, lastFix!!.lon))

    // Order inside the Box sets the stacking: map first, then the overlays, and the pause overlay
    // last so it covers everything.
    Box(modifier = Modifier.fillMaxSize()) {
        // The map gets the same ticking `now` as the countdowns, so marker times and timers stay
        // on one clock.
        GameMap(
            data = MapData(
                info.area,
                info.homebase,
                v.markers,
                v.jokerBox,
                selfVisible = me.visible,
                serverNow = now,
            ),
            modifier = Modifier.fillMaxSize(),
            fitKey = info.area,
            onTap = if (s.isAdmin && adminPlaceMode.value) {
                { ll -> c.repo.send(AdminPlaceJokerBox(ll))
                    // Placement is one-shot: after the tapped point is sent, the mode turns off,
                    // onTap becomes null again and the next tap reaches the map as usual.
                    adminPlaceMode.value = false }
            } else null,
            recenter = mapFocus,
        )

        // The top overlay column stacks the info card and any banners with 6 dp gaps.
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Top-left info card
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)),
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(myTeam?.name ?: "Admin", fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // Shows the derived phase countdown, not the raw server value, so it keeps
                        // counting between view updates.
                        Text(clock(phaseLeft), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // The role part is appended only when the player has a role.
                    Text("Phase: ${v.phase}" + (role?.let { " · Rolle: $it" } ?: ""), fontSize = 12.sp)
                    if (nextPingLeft != null) Text("Nächster Ping in ${clock(nextPingLeft)}", fontSize = 12.sp)
                    if (connOuter != ConnState.ONLINE) Text("Verbindung: $connOuter", color = danger, fontSize = 12.sp)
                    // Sets `choice` to "leave", which opens the leave confirmation dialog further
                    // down.
                    if (!s.isAdmin) TextButton(onClick = { choice = "leave" }) { Text("Spiel verlassen") }
                }
            }

            // Only the first GHOST marker is checked. Example: with redAfterPingMs of 30000, a
            // fake ghost seen at time t counts as a working jammer until t + 40000.
            val ghost = v.markers.firstOrNull { it.kind == MarkerKind.GHOST }
            // A fake ghost marker counts as a working jammer only for a short while after the ping.
            val suspected = ghost != null && ghost.fake &&
                now - ghost.observedAtMs < info.config.redAfterPingMs + 10_000L
            // The ribbon is shown only to active hunted teams during the hunt, and it is shown
            // even when they are hidden.
            if (isHunted && v.phase == Phase.JAGD) {
                // The jammer message wins only when the server gives no visibleReason; any actual
                // reason for being visible takes precedence over it.
                val (ribbonText, ribbonColor) = if (me.visibleReason == null && suspected) {
                    "Störsender hat gewirkt: die Fänger sehen euch woanders" to Color(0xFFFB8C00)
                } else when (me.visibleReason) {
                    // No reason means the team is currently hidden from the hunters.
                    null -> "Verborgen" to hidden
                    VisibleReason.PING -> "Ihr seid sichtbar! (Ping)" to danger
                    VisibleReason.HOMEBASE -> "Live sichtbar: ihr seid in der Homebase" to danger
                    VisibleReason.AUSSERHALB -> "Live sichtbar: außerhalb des Spielfelds!" to danger
                    VisibleReason.SHOWDOWN -> "Showdown: alle sehen euch live" to danger
                }
                Box(modifier = Modifier.fillMaxWidth()
                    .background(ribbonColor, RoundedCornerShape(12.dp))
                    .padding(10.dp)) {
                    Text(ribbonText, color = Color.White,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Shown when the server reports the player outside the field or when the offline check
            // of the local fix fails. The metre value appears only if the server supplied
            // distanceOutsideM.
            if (me.inField == false || localOutOfFieldHint) {
                val dM = me.distanceOutsideM?.toInt()
                Box(modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFFFB8C00), RoundedCornerShape(12.dp))
                    .padding(10.dp)) {
                    // The elimination limit sentence is added only for GEJAGT players, because the
                    // message refers to being out of the game.
                    Text("Außerhalb des Spielfelds${dM?.let { " ($it m)" }.orEmpty()}! " +
                        "Zurück!" +
                        if (role == Role.GEJAGT)
                            " Ab ${info.config.outOfBoundsLimitM.toInt()} m seid ihr raus." else "",
                        color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // Shown while the view reports the jammer as armed, before the next ping.
            if (v.stoersenderArmed) Text("Störsender scharf: der nächste Ping zeigt euch daneben",
                modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(6.dp),
                color = Color.White)
            // Active joker effects
            v.effects.forEach { ef ->
                val target = ef.targetTeamId?.let { tid ->
                    info.teams.firstOrNull { it.teamId == tid }?.name }
                // The effect countdown subtracts the elapsed time from endsInMs, and a null
                // endsInMs is passed to clock as null. A target team id that matches no team
                // leaves out the "auf" part.
                Text("${ef.joker.label}${target?.let { " auf $it" }.orEmpty()}: noch ${clock(ef.endsInMs?.let { it - remaining })}",
                    modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(6.dp),
                    color = Color.White)
            }

            // A null status shows no banner. RAUS shows the out message, and every other
            // non-active status shows the caught message.
            if (me.status != null && me.status != TeamStatus.AKTIV) Text(
                if (me.status == TeamStatus.RAUS) "Euer Team ist raus."
                else "Euer Team ist gefangen. Ab zur Homebase.",
                modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(6.dp),
                color = Color.White,
            )
        }

        // The bottom column is anchored to the bottom edge and sits above the map.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {

            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                // Each press bumps mapFocus, which asks the map to recenter.
                OutlinedButton(
                    onClick = { mapFocus += 1 },
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface),
                ) { Icon(Icons.Default.MyLocation, null, modifier = Modifier.size(18.dp)) }
                Spacer(Modifier.size(8.dp))
                val sos = me.sos
                // The SOS trigger sends the negation of the current me.sos, so a hold toggles SOS
                // on or off. The label changes only after the server's next view reflects it.
                SosButton(sos, { c.repo.send(Sos(!me.sos)) })
            }

            // Admins always see their panel. Players see the joker card only while hunting, while
            // their team is active and when they have a role.
            if (s.isAdmin) {
                AdminPanel(c, info, v, now, adminPlaceMode.value, { adminPlaceMode.value = it })
            } else if (v.phase == Phase.JAGD && me.status == TeamStatus.AKTIV && role != null) {
                Card(shape = RoundedCornerShape(16.dp)) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Counts come from v.jokers, and a joker missing from the map counts
                            // as 0.
                            Joker.forRole(role).forEach { j ->
                                val count = v.jokers[j] ?: 0
                                // Clicking sends nothing yet; it stores "joker:" plus the constant
                                // name, and the dialog below asks for confirmation. The button is
                                // disabled at zero count or during a pause.
                                Button(onClick = { choice = "joker:" + j.name },
                                    enabled = count > 0 && !v.paused) {
                                    Text("${j.label} ($count)")
                                }
                            }
                        }
                        // FAENGER report a catch. Every other role can confirm being caught
                        // instead, and that button stays enabled during a pause.
                        if (role == Role.FAENGER) {
                            Button(onClick = { choice = "claim" }, modifier = Modifier.fillMaxWidth(),
                                enabled = !v.paused) { Text("Fang melden") }
                        } else {
                            OutlinedButton(onClick = { choice = "caught" },
                                modifier = Modifier.fillMaxWidth()) { Text("Wir wurden gefangen") }
                        }
                    }
                }
            }
        }

        // The dim overlay blocks the whole screen while paused. Admins get a resume button
        // directly on it.
        if (v.paused) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
                contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PAUSE", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Bold)
                    // A null pause reason shows an empty line.
                    Text(v.pauseReason ?: "", color = Color.White)
                    Text("Bitte stehen bleiben.", color = Color.White)
                    if (s.isAdmin) Button(onClick = { c.repo.send(AdminResume) }) { Text("Weiter") }
                }
            }
        }
    }

    // Only active hunted teams can be claimed or targeted. An empty list makes the picker show its
    // "no team left" text.
    val huntedTeams = info.teams.filter { it.role == Role.GEJAGT && it.status == TeamStatus.AKTIV }
    // Each branch shows one dialog, and every confirm or dismiss sets `choice` back to null.
    // Leaving stops the service before launching repo.leave().
    when (val ch = choice) {
        null -> {}
        "claim" -> ChooseTeam("Wen habt ihr gefangen?", huntedTeams, { choice = null }, { t ->
            c.repo.send(ClaimCatch(t.teamId))
            // Clearing `choice` after sending closes the picker in the same click.
            choice = null
        })
        "leave" -> AlertDialog(
            onDismissRequest = { choice = null },
            confirmButton = {
                Button(onClick = {
                    choice = null
                    GameService.stop(ctx)
                    scope.launch { c.repo.leave() }
                }) { Text("Verlassen") }
            },
            dismissButton = { TextButton(onClick = { choice = null }) { Text("Abbrechen") } },
            title = { Text("Spiel verlassen?") },
            text = { Text("Ihr verlasst das laufende Spiel auf diesem Gerät.") },
        )
        "caught" -> AlertDialog(
            onDismissRequest = { choice = null },
            confirmButton = {
                Button(onClick = {
                    c.repo.send(ReportCaught)
                    choice = null
                }) { Text("Ja, gefangen") }
            },
            dismissButton = { TextButton(onClick = { choice = null }) { Text("Abbrechen") } },
            title = { Text("Gefangen?") },
            text = { Text("Bestätigt ihr den Fang, ist euer Team gefangen und muss zur Homebase.") },
        )
        else -> if (ch.startsWith("joker:")) {
            // valueOf needs an exact constant name. That holds because only the joker buttons
            // build this string, and they build it from j.name.
            val joker = Joker.valueOf(ch.removePrefix("joker:"))
            // Stealth tracking needs a target team, so it goes through the team picker. Every
            // other joker is sent with a null target.
            if (joker == Joker.STEALTH) {
                ChooseTeam("Stealth-Tracking auf welches Team?", huntedTeams, { choice = null }, { t ->
                    c.repo.send(UseJoker(joker, t.teamId))
                    choice = null
                })
            } else {
                // The confirmation repeats how many of this joker are left, using the same 0
                // default as the buttons.
                AlertDialog(
                    onDismissRequest = { choice = null },
                    confirmButton = {
                        Button(onClick = {
                            c.repo.send(UseJoker(joker, null))
                            choice = null
                        }) { Text("Einsetzen") }
                    },
                    dismissButton = { TextButton(onClick = { choice = null }) { Text("Abbrechen") } },
                    title = { Text(joker.label) },
                    text = { Text("${joker.label} einsetzen? Noch ${v.jokers[joker] ?: 0} übrig.") },
                )
            }
        }
    }

    // This dialog cannot be dismissed, and the answer buttons do not clear it; it stays up while
    // the views carry a catchPrompt. Example: with deadlineInMs 30000 and 5000 ms elapsed, the
    // text shows 25000 ms left.
    v.catchPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = { c.repo.send(AnswerCatch(prompt.claimId, true)) }) { Text("Ja, gefangen") }
            },
            dismissButton = {
                OutlinedButton(onClick = { c.repo.send(AnswerCatch(prompt.claimId, false)) }) { Text("Nein") }
            },
            title = { Text("Abgeschlagen?") },
            text = {
                Text("Team ${prompt.byTeamName} sagt, sie haben euch abgeschlagen. Stimmt das? Ohne Antwort gilt es in " +
                    clock(prompt.deadlineInMs - remaining) + " als gefangen.")
            },
        )
    }

    // Also cannot be dismissed. Each button sends a ChooseJoker, and the dialog stays up as long
    // as the server reports pending choices above zero.
    if (v.jokerChoicesPending > 0 && role != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Joker.forRole(role).forEach { j ->
                        Button(onClick = { c.repo.send(ChooseJoker(j)) }) { Text(j.label) }
                    }
                }
            },
            title = { Text("Joker wählen") },
            text = { Text("Sucht euch einen Joker aus.") },
        )
    }
}

// The team picker dialog, which lists the teams still in the game and reports the team a player taps.

@Composable
private fun ChooseTeam(title: String, teams: List<TeamInfo>, onDismiss: () -> Unit, onPick: (TeamInfo) -> Unit) {
    // There is no confirm button; tapping a team calls onPick, and the callers use it to send
    // their message and clear `choice`.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The empty-list hint is shown instead of any team buttons.
                if (teams.isEmpty()) Text("Kein Team mehr im Spiel.")
                for (t in teams) OutlinedButton(onClick = { onPick(t) }, modifier = Modifier.fillMaxWidth()) { TeamBadge(t) }
            }
        })
}

/** Runder 64-dp-SOS-Button mit Halte-Geste; beim Halten dunkler eingefärbt. */
@Composable
private fun SosButton(active: Boolean, onTrigger: () -> Unit) {
    // The hold gesture writes this flag, and the circle turns a darker red while it is true.
    val holding = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(if (holding.value) Color(0xFF7F0000) else danger, CircleShape)
            .pointerInput(active) {
                // Fires only after a 2 s hold; a tap alone does nothing.
                awaitSosHold(onTrigger, holding)
            },
        contentAlignment = Alignment.Center
    ) {
        // While SOS is active the label reads "SOS aus", so the next hold switches it off.
        Text(
            text = if (active) "SOS\naus" else "SOS",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            lineHeight = 15.sp
        )
    }
}

/** Spielleiter-Panel als Karte, dazu ein Anmelde-Dialog. */
@Composable
private fun AdminPanel(
    container: AppContainer,
    info: GameInfo,
    view: PlayerView,
    now: Long,
    boxTapMode: Boolean,
    onBoxTapMode: (Boolean) -> Unit
) {
    // Despite its name, this holds the selected admin tab index and starts at 0. It is passed to
    // AdminPanelContent as `tab`.
    val taps = remember { mutableIntStateOf(0) }
    // This flag decides whether the end dialog shows. The panel content sets it through the same
    // state object, and showLogin reads and writes it here.
    val loginState = remember { mutableStateOf(false) }
    var showLogin by loginState
    val admin = view.admin
    // The lookup lambda is rebuilt only when info changes, and it returns "?" for unknown team
    // ids.
    val teamName = remember(info) {
        { id: String -> info.teams.firstOrNull { it.teamId == id }?.name ?: "?" }
    }

    val panelShape = RoundedCornerShape(16.dp)
    Card(shape = panelShape) {
        AdminPanelContent(admin, taps, info, container, view, onBoxTapMode, boxTapMode, loginState, now, teamName)
    }

    // Confirming sends AdminEnd and clears the flag; dismissing or tapping outside only clears it.
    if (showLogin) {
        AlertDialog(
            onDismissRequest = { showLogin = false },
            title = { Text("Geräte-Anmeldung für Spielleiter-Aktionen") },
            text = { AdminPanelDialogText() },
            confirmButton = { AdminPanelDialogConfirmButton(container, loginState) },
            dismissButton = { AdminPanelDialogDismissButton(loginState) }
        )
    }
}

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
    // The panel is capped at 300 dp high so it does not cover the map. Tab content scrolls inside
    // that limit.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(12.dp).heightIn(max = 300.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Chip counts come from the admin DTO and fall back to 0 while it is null.
            FilterChip(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, label = { Text("Lage") })
            FilterChip(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, label = { Text("Handys (${dto?.devices?.size ?: 0})") })
            FilterChip(selected = tab.intValue == 2, onClick = { tab.intValue = 2 }, label = { Text("Streit (${dto?.disputes?.size ?: 0})") })
        }
        // SOS immer oben sichtbar
        dto?.sos?.takeIf { it.isNotEmpty() }?.forEach { pid ->
            Row(
                Modifier.fillMaxWidth().background(danger, RoundedCornerShape(8.dp)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The player's name is resolved from GameInfo, with "?" for ids it does not know.
                Text("SOS von ${info.players.firstOrNull { it.playerId == pid }?.name ?: "?"}",
                    modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                // The row goes away only when a later DTO no longer lists this player id.
                TextButton(onClick = { container.repo.send(AdminClearSos(pid)) }, content = { Text("Erledigt") })
            }
        }
        // Only the tab content scrolls. The chips and SOS rows above it stay fixed.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (tab.intValue) {
            0 -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Shows a single toggle: resume while paused, pause otherwise.
                    if (view.paused) {
                        Button(onClick = { container.repo.send(AdminResume) }) { Text("Fortsetzen") }
                    } else {
                        Button(onClick = { container.repo.send(AdminPause) }) { Text("Pause") }
                    }
                    // Joker box and showdown controls exist only during the hunt; a null position
                    // asks for random placement.
                    if (view.phase == Phase.JAGD) {
                        OutlinedButton(onClick = { container.repo.send(AdminPlaceJokerBox(null)) }) { Text("Jokerkiste zufällig") }
                        // Flips the placement mode that GameScreen reads to route the next map
                        // tap.
                        OutlinedButton(onClick = { onPlacingJokerChange(!placingJoker) }) {
                            Text(if (placingJoker) "Auf Karte tippen …" else "Jokerkiste setzen")
                        }
                        // Hidden once showdown is active, so it cannot be sent twice from here.
                        if (!view.showdown) {
                            OutlinedButton(onClick = { container.repo.send(AdminShowdown) }) { Text("Showdown") }
                        }
                    }
                    // Does not end the game directly; it sets the shared flag that opens the end
                    // dialog in AdminPanel.
                    OutlinedButton(onClick = { showDialog.value = true }) { Text("Spiel beenden") }
                }
            }
            1 -> {
                // listOfNotNull keeps only the warnings that apply. Example: battery 24 gives
                // "Akku 24 %", while 25 or a null value gives no battery warning.
                dto?.devices.orEmpty().forEach { d ->
                    val warnings = listOfNotNull(
                        if (!d.online) "offline" else null,
                        if (d.mock) "Standort simuliert!" else null,
                        if (d.inField == false) "außerhalb" else null,
                        d.batteryPct?.takeIf { it < 25 }?.let { "Akku $it %" },
                    )
                    Column {
                        // A filled dot marks online devices and a hollow dot marks offline ones; a
                        // device with no team shows "?".
                        Text("${if (d.online) "●" else "○"} ${d.name} · ${d.teamId?.let(teamName) ?: "?"}", fontWeight = FontWeight.SemiBold)
                        Text(buildString {
                            // Fix age is measured against the same ticking clock, and devices
                            // without any fix show "kein Standort".
                            append(d.lastFixAtMs?.let { ageText(nowMs - it) } ?: "kein Standort")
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
                // Shown when the DTO is null or has no disputes.
                if (dto?.disputes.isNullOrEmpty()) Text("Keine offenen Streitfälle.")
                dto?.disputes.orEmpty().forEach { d ->
                    Column {
                        // Both team names go through the lookup, so unknown ids show as "?".
                        Text("${teamName(d.targetTeamId)} meldet: ${teamName(d.byTeamId)} gefangen",
                            fontWeight = FontWeight.SemiBold)
                        Text("${d.reason}${d.distanceM?.let { " · Abstand ${it.toInt()} m" } ?: ""}",
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Confirm and reject both send AdminResolveCatch for this claim, and
                            // only the boolean differs.
                            Button(onClick = { container.repo.send(AdminResolveCatch(d.claimId, true)) }) { Text("Fang bestätigen") }
                            OutlinedButton(onClick = { container.repo.send(AdminResolveCatch(d.claimId, false)) }) { Text("ablehnen") }
                        }
                    }
                }
                // Team-Verwaltung: ausgeschiedene/infizierte Teams wieder beleben
                info.teams.filterNot { it.status == TeamStatus.AKTIV && !it.infected }.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every team that is not AKTIV, or is infected, reaches this row. Infected
                        // takes precedence in the label; otherwise the status name shows in lower
                        // case.
                        Text("${t.name}: ${if (t.infected) "infiziert" else t.status.name.lowercase()}",
                            modifier = Modifier.weight(1f))
                        // Sends a revive request for this team; the row stays until the team info
                        // shows it active and not infected.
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

/**
 * Calls the setter with the negation of `open`; `.let {}` makes the function return Unit.
 */
private fun toggleAdminPanel(setAdmin: (Boolean) -> Unit, open: Boolean) =
    setAdmin(!open).let {}

// Ends the game for everyone, then closes the admin confirmation.
@Composable
private fun adminPanelEndButton(container: AppContainer, setAdmin: (Boolean) -> Unit) {
    // Sends AdminEnd first and only then closes the confirmation through the setter.
    Button(onClick = { container.repo.send(AdminEnd); setAdmin(false) }) {
        Text(
            "GAME OVER — reveal the code",
            color = AppColors.TextPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun adminPanelCloseButton(setAdmin: (Boolean) -> Unit) {
    // Closes through the setter without sending anything.
    TextButton(onClick = { setAdmin(false) }) {
        Text(
            "CLOSE",
            color = AppColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// The end dialog of the admin panel (opened by "Spiel beenden"): question, then end or keep playing.
@Composable
private fun AdminPanelDialogText() {
    Column {
        ComposableSingletonsGameScreenKt.`lambda-32`()
        ComposableSingletonsGameScreenKt.`lambda-33`()
    }
}

// Like adminPanelEndButton: ends the game for everyone, then closes the dialog.
@Composable
private fun AdminPanelDialogConfirmButton(container: AppContainer, dialog: MutableState<Boolean>) {
    // Sends AdminEnd, then clears the flag that AdminPanel reads, which closes the dialog.
    Button(onClick = { container.repo.send(AdminEnd); dialog.value = false }, content = ComposableSingletonsGameScreenKt.`lambda-34`)
}

// Like adminPanelCloseButton: closes the dialog without sending anything.
@Composable
private fun AdminPanelDialogDismissButton(dialog: MutableState<Boolean>) {
    // Clears the shared flag only; no message is sent.
    TextButton(onClick = { dialog.value = false }, content = ComposableSingletonsGameScreenKt.`lambda-35`)
}
