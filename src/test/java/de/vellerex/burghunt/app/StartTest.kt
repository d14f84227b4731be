package de.vellerex.burghunt.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Der Start der App, wie das Manifest ihn nennt: BurghuntApp, MainActivity, Startbildschirm. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnTheStartScreen() {
        assertTrue(rule.activity.application is BurghuntApp)
        rule.onNodeWithText("Burghunt").assertIsDisplayed()
        for (mode in listOf("Beitreten", "Spiel anlegen", "Leitung übernehmen")) {
            rule.onAllNodes(hasText(mode) and hasClickAction())[0].assertIsDisplayed()
        }
        // Absenden bleibt aus, solange Name und Code fehlen.
        // (Der erste Knoten "Beitreten" ist der Modus-Chip, der zweite der Absende-Knopf.)
        val submit = rule.onAllNodes(hasText("Beitreten") and hasClickAction())[1]
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Teamname").performTextInput("Füchse")
        submit.assertIsNotEnabled()
        rule.onNodeWithText("Einladungscode").performTextInput("ABC123")
        submit.assertIsEnabled()
    }
}
