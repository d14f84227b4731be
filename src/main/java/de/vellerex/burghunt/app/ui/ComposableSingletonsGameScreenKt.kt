/*
 * Holds fixed German UI labels as composable lambdas in one internal object, so each label is one
 * shared instance instead of a new lambda on every recomposition. Lambdas with a RowScope receiver
 * fit row-shaped content slots such as the content of a Material3 Button. The plain ones fit slots
 * like dialog titles and body texts. Nothing here holds state; each lambda only emits a Text when
 * a caller invokes it inside composition.
 */
package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every member is a val in an object, so each read returns the same lambda instance. A composable
 * that takes one as a parameter therefore gets an equal argument across recompositions.
 */
internal object ComposableSingletonsGameScreenKt {


    // --- Composable singletons ---
    // Buttons, inline content and other reused lambdas shared across recompositions.

    internal val `lambda-1`: @Composable RowScope.() -> Unit = { Text(text = "Spiel verlassen", style = MaterialTheme.typography.bodySmall) }
    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text(text = "Zu mir") }
    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text(text = "Fang melden") }
    internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text(text = "Wir wurden gefangen") }
    internal val `lambda-5`: @Composable RowScope.() -> Unit = { Text(text = "Weiter") }
    internal val `lambda-6`: @Composable () -> Unit = { Text(text = "Spiel wirklich verlassen?") }
    internal val `lambda-7`: @Composable () -> Unit = { Text(text = "Dein Handy meldet dann keinen Standort mehr. Zurück kommst du nur mit dem Code und einem neuen Beitritt. Wenn du nur Pause brauchst: SOS oder die Spielleitung fragen.") }
    internal val `lambda-8`: @Composable RowScope.() -> Unit = { Text(text = "Verlassen") }
    /**
     * The same "Abbrechen" label also appears as lambda-11, lambda-14, lambda-21 and lambda-35,
     * each a separate instance, so editing this one leaves the others unchanged.
     */
    internal val `lambda-9`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
    internal val `lambda-10`: @Composable RowScope.() -> Unit = { Text(text = "Ja, gefangen") }
    internal val `lambda-11`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
    internal val `lambda-12`: @Composable () -> Unit = { Text(text = "Wurdet ihr abgeschlagen?") }
    internal val `lambda-13`: @Composable RowScope.() -> Unit = { Text(text = "Einsetzen") }
    internal val `lambda-14`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
    internal val `lambda-15`: @Composable RowScope.() -> Unit = { Text(text = "Ja, stimmt") }
    internal val `lambda-16`: @Composable RowScope.() -> Unit = { Text(text = "Nein") }
    internal val `lambda-17`: @Composable () -> Unit = { Text(text = "Gefangen?") }
    internal val `lambda-18`: @Composable () -> Unit = { Text(text = "Jokerkiste!") }
    internal val `lambda-19`: @Composable () -> Unit = { Text(text = "Sucht euch einen zusätzlichen Joker aus.") }
    /**
     * Emits no UI at all when invoked.
     */
    internal val `lambda-20`: @Composable () -> Unit = { }
    internal val `lambda-21`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
    internal val `lambda-22`: @Composable () -> Unit = { Text(text = "Steuerung") }
    /**
     * White is fixed here rather than taken from the theme, so this text stays white on whatever
     * background the enclosing caller supplies.
     */
    internal val `lambda-23`: @Composable RowScope.() -> Unit = { Text(text = "Erledigt", color = Color.White) }
    internal val `lambda-24`: @Composable RowScope.() -> Unit = { Text(text = "Weiter") }
    internal val `lambda-25`: @Composable RowScope.() -> Unit = { Text(text = "Pause") }

    internal val `lambda-26`: @Composable RowScope.() -> Unit = { Text(text = "Jokerkiste (Zufall)") }
    internal val `lambda-27`: @Composable RowScope.() -> Unit = { Text(text = "Showdown") }
    internal val `lambda-28`: @Composable RowScope.() -> Unit = { Text(text = "Spiel beenden") }
    internal val `lambda-29`: @Composable RowScope.() -> Unit = { Text(text = "Gefangen") }
    internal val `lambda-30`: @Composable RowScope.() -> Unit = { Text(text = "Kein Fang") }
    internal val `lambda-31`: @Composable RowScope.() -> Unit = { Text(text = "Zurück ins Spiel") }
    internal val `lambda-32`: @Composable () -> Unit = { Text(text = "Spiel wirklich beenden?") }
    internal val `lambda-33`: @Composable () -> Unit = { Text(text = "Alle bekommen die Rangliste.") }
    internal val `lambda-34`: @Composable RowScope.() -> Unit = { Text(text = "Beenden") }
    internal val `lambda-35`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }
}
