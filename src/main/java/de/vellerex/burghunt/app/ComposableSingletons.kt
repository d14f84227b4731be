/*
 * Holds one shared composable row label that shows "Spiel verlassen".
 */
package de.vellerex.burghunt.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val leaveGameLabel: @Composable RowScope.() -> Unit = { Text("Spiel verlassen") }
}
