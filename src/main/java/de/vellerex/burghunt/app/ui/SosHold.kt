package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** SOS-Taste: löst erst aus, wenn der Finger 2 s gehalten wird. */
suspend fun PointerInputScope.awaitSosHold(onTrigger: () -> Unit, holding: MutableState<Boolean>) {
    awaitEachGesture {
        awaitFirstDown()
        holding.value = true
        // Timeout after 2000 ms yields null instead of throwing.
        val up = withTimeoutOrNull(2000) { waitForUpOrCancellation() }
        // Cleared before onTrigger runs, so the hold indicator ends either way.
        holding.value = false
        if (up == null) onTrigger()              // 2 s gehalten = Auslösen gewollt
    }
}
