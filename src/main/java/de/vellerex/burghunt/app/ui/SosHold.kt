package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isOutOfBounds

/** SOS-Taste: löst erst aus, wenn der Finger 2 s gehalten wird. */
suspend fun PointerInputScope.awaitSosHold(onTrigger: () -> Unit, holding: MutableState<Boolean>) {
    awaitEachGesture {
        awaitFirstDown()
        holding.value = true
        // Timeout after 2000 ms yields null instead of throwing.
        val up = withTimeoutOrNull(2000) { waitForUpOrCancellation() }
        // Cleared before onTrigger runs, so the hold indicator ends either way.
        holding.value = false
        // waitForUpOrCancellation also yields null when the gesture was cancelled (finger slid off, consumed): kein SOS.
        if (up == null && currentEvent.changes.any { it.isConsumed || it.isOutOfBounds(size, extendedTouchPadding) }) return@awaitEachGesture
        if (up == null) onTrigger()              // 2 s gehalten = Auslösen gewollt
    }
}
