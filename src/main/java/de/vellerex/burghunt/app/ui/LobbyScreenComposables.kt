/*
 * Holds the lobby's fixed German label texts as composable lambdas, each drawing one Material3
 * Text, so screens can pass them straight into slot parameters. As properties of an object, each
 * lambda is built once and the same instance is reused on every recomposition.
 */
package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Button and field labels used by the lobby screens.
 */
internal object LobbyScreenComposables {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * children in a row, so these labels fit only where a RowScope lambda is expected.
     */
    val ReadyLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Bereit")
    }

    val LeaveGameLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Spiel verlassen")
    }

    val EnableLocationLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Standort einschalten")
    }

    val StartGameLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Spiel starten")
    }

    /**
     * Without a receiver, this fits slots typed as a plain composable lambda, such as a text
     * field's label, but not a button's RowScope content.
     */
    val TapCornersLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Ecken tippen")
    }

    val TapHomebaseLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Homebase tippen")
    }

    val CornerHereLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Ecke hier")
    }

    val HomebaseHereLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Homebase hier")
    }

    val LastWayLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Letzte weg")
    }

    val NewLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Neu")
    }

    val SaveFieldLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Spielfeld speichern")
    }

    val SaveHomebaseLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Homebase speichern")
    }

    val RemoveLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Entfernen")
    }

    val NameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Name")
    }

    val ChasedLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Gejagte")
    }

    /**
     * The umlaut is written as a Unicode escape, so this source line stays ASCII.
     */
    val ChaserLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("F\u00e4nger")
    }

    val CreateTeamLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Team anlegen")
    }

    val WithoutTeamLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Ohne Team (zuschauen)")
    }

    val RemoveFromGameLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Aus dem Spiel nehmen")
    }

    /**
     * It renders only text, and button styling and click handling stay with the caller.
     */
    val SaveRulesLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Regeln speichern")
    }
}
