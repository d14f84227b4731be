/*
 * Launches MainActivity under Robolectric with native graphics and checks the start screen. The
 * StandIn rule has order 0, so the app's stored server URL already equals standIn.url when the
 * compose rule starts the activity at order 1. The test then checks the title, the three mode
 * entries and a screenshot. It also checks that the join button turns on only once both the team
 * name and the invite code are filled.
 */
package de.vellerex.burghunt.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Der Start der App, wie das Manifest ihn nennt: BurghuntApp, MainActivity, Startbildschirm,
 * mit der Server-Einstellung auf dem Platzhalter-Server. Hinterlässt target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnTheStartScreen() {
        assertTrue(rule.activity.application is BurghuntApp)
        // runBlocking with first() blocks the test thread until the serverUrl flow emits once, and
        // compares that value with the URL the StandIn rule provides.
        assertEquals(standIn.url, runBlocking { standIn.app.container.settings.serverUrl.first() })
        rule.onNodeWithText("Burghunt").assertIsDisplayed()
        for (mode in listOf("Beitreten", "Spiel anlegen", "Leitung übernehmen")) {
            // Index 0 picks the first clickable node with that text, because "Beitreten" also
            // matches the submit button further down.
            rule.onAllNodes(hasText(mode) and hasClickAction())[0].assertIsDisplayed()
        }
        // A file over 1000 bytes shows that real pixel data was written, not an empty image.
        assertTrue(rule.screenshot("start.png").length() > 1000)
        // Absenden bleibt aus, solange Name und Code fehlen.
        // (Der erste Knoten "Beitreten" ist der Modus-Chip, der zweite der Absende-Knopf.)
        val submit = rule.onAllNodes(hasText("Beitreten") and hasClickAction())[1]
        submit.assertIsNotEnabled()
        // Replacing the text sets the name outright, so the check after it sees a name but still
        // no code.
        rule.onNodeWithText("Teamname").performTextReplacement("Füchse")
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Einladungscode").performTextInput("ABC123")
        submit.assertIsEnabled()
    }
}
