package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView

/** Runder 64-dp-SOS-Button mit Halte-Geste; beim Halten dunkler eingefärbt. */
@Composable
private fun SosButton(active: Boolean, onTrigger: () -> Unit) {
    val holding = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(if (holding.value) Color(0xFF7F0000) else danger, CircleShape)
            .pointerInput(active) {
                awaitEachGesture {
                    // Also accepts a down that another handler has already consumed, so the hold
                    // still starts.
                    awaitFirstDown(requireUnconsumed = false)
                    holding.value = true
                    // Returns null when the gesture is cancelled, for example when the pointer
                    // leaves the button or another handler consumes it, so only a release counts
                    // as a trigger.
                    val up = waitForUpOrCancellation()
                    // Reset before the trigger check, so the dark colour clears on release and on
                    // cancel alike.
                    holding.value = false
                    if (up != null) onTrigger()
                }
            },
        contentAlignment = Alignment.Center
    ) {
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
    val taps = remember { mutableIntStateOf(0) }
    // Kept as a state object so the dialog buttons can close the dialog themselves.
    val loginState = remember { mutableStateOf(false) }
    var showLogin by loginState
    val admin = view.admin
    // Rebuilt when info changes; an unknown team id maps to "?".
    val teamName = remember(info) {
        { id: String -> info.teams.firstOrNull { it.teamId == id }?.name ?: "?" }
    }

    val panelShape = RoundedCornerShape(16.dp)
    Card(shape = panelShape) {
        AdminPanelCardContent(admin, taps, info, container, view, onBoxTapMode, boxTapMode, loginState, now, teamName, this)
    }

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
