package de.vellerex.burghunt.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.protocol.AdminEnd

/**
 * Flips the panel state from the value passed in, so callers must pass the current open flag; a
 * stale value reopens or recloses it.
 */
private fun toggleAdminPanel(setAdmin: (Boolean) -> Unit, open: Boolean) =
    setAdmin(!open).let {}

// Ends the game for everyone, then closes the admin confirmation.
@Composable
private fun adminPanelEndButton(container: AppContainer, setAdmin: (Boolean) -> Unit) {
    // The panel closes only after send returns; if send throws, it stays open.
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
    // Hides the panel without sending anything, so the game keeps running.
    TextButton(onClick = { setAdmin(false) }) {
        Text(
            "CLOSE",
            color = AppColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
