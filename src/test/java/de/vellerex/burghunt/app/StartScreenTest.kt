/*
 * Drives MainActivity's start screen under Robolectric against StandIn's server: creating a game,
 * joining by typed or scanned code, and taking over leadership with a PIN. StandIn runs before the
 * activity, so the server URL is set and no session exists. Games for joining are created through
 * c.api, which leaves the app without a session. Outcomes are checked through on-screen text and
 * through c.repo.session and c.settings.
 */
package de.vellerex.burghunt.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import de.vellerex.burghunt.app.ui.joinQr
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Die Jobs des Startbildschirms gegen den Platzhalter-Server, bedient wie von Hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreenTest {
    /**
     * Order 0 runs StandIn before the activity launches, so the app starts with the test server
     * and no session.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val c get() = standIn.app.container

    /**
     * The mode selector and the submit button can share a label, so taking the first clickable
     * match picks the selector.
     */
    private fun mode(name: String) = rule.onAllNodes(hasText(name) and hasClickAction())[0].performClick()
    /**
     * The last clickable match is the submit button, scrolled into view first because it may lie
     * below the fold.
     */
    private fun submit(name: String) = rule.onAllNodes(hasText(name) and hasClickAction()).let {
        it[it.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
    }
    /**
     * Created through the API, so the app stays on the start screen without a session.
     */
    private fun adminGame() = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }

    @Test
    fun createLeadsIntoTheAdminLobby() {
        mode("Spiel anlegen")
        rule.onNodeWithText("Teamname").performTextReplacement("Leitung")
        submit("Spiel anlegen")
        rule.await("Spielleitungs-PIN: ")
        val s = c.repo.session.value!!
        rule.onNodeWithText(s.joinCode!!).assertExists()
        rule.onNodeWithText("Spielleitungs-PIN: ${s.adminPin}", substring = true).assertExists()
        // The contentDescription holds each QR's payload: the joinQr form of the code, and the
        // server's /download/ address.
        rule.onNodeWithContentDescription("QR: ${joinQr(s.joinCode!!)}").assertExists()
        rule.onNodeWithContentDescription("QR: ${standIn.url}/download/").assertExists()
    }

    @Test
    fun joinByCodeLeadsIntoThePlayerLobby() {
        val game = adminGame()
        // Kleinbuchstaben und Zeichen fallen weg bzw. werden groß; der Name endet nach 20 Zeichen.
        rule.onNodeWithText("Teamname").performTextReplacement("Die schnellen Füchse vom Burgberg")
        // For example, "abc-def" typed in is shown as "ABCDEF": lower case becomes upper case and
        // dashes are dropped.
        rule.onNodeWithText("Einladungscode").performTextInput(game.joinCode.lowercase().chunked(3).joinToString("-"))
        rule.onNodeWithText(game.joinCode).assertExists()
        submit("Beitreten")
        rule.await("Die Spielleitung teilt dich gleich einem Team zu.")
        // "Die schnellen Füchse" is exactly 20 characters, so the rest of the name is cut off.
        assertEquals("Die schnellen Füchse", c.repo.session.value!!.playerName)
    }

    @Test
    fun scannedCodeFillsTheFieldAndACancelledScanKeepsIt() {
        rule.onNodeWithText("Einladungscode").performTextInput("AAA111")
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("QR-Code scannen").performClick()
        rule.runOnUiThread {
            // A cancelled scan returns no data, and the typed code must survive it.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        rule.onNodeWithText("AAA111").assertExists()
        rule.onNodeWithText("QR-Code scannen").performClick()
        rule.runOnUiThread {
            activity.receiveResult(
                activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, joinQr("QR7X9Z")),
            )
        }
        rule.onNodeWithText("QR7X9Z").assertExists()
    }

    @Test
    fun unknownCodeShowsTheRefusalAndKeepsTheInput() {
        rule.onNodeWithText("Teamname").performTextReplacement("Füchse")
        rule.onNodeWithText("Einladungscode").performTextInput("ZZZZZZ")
        submit("Beitreten")
        rule.await("Kein Spiel mit diesem Code")
        // After the refusal, both typed values are still in their fields.
        rule.onNodeWithText("Füchse").assertExists()
        rule.onNodeWithText("ZZZZZZ").assertExists()
    }

    @Test
    fun takeoverWithPinLeadsIntoTheAdminLobbyAndAWrongPinIsRefused() {
        val game = adminGame()
        mode("Leitung übernehmen")
        rule.onNodeWithText("Teamname").performTextReplacement("Ersatz")
        rule.onNodeWithText("Einladungscode").performTextInput(game.joinCode)
        // Picks a PIN that differs from the real one in every case.
        val wrong = if (game.adminPin == "000000") "111111" else "000000"
        rule.onNodeWithText("Spielleitungs-PIN").performTextInput(wrong)
        submit("Spielleitung übernehmen")
        rule.await("Falsche PIN")
        // The wrong PIN is replaced in place, so the code and name stay as typed.
        rule.onNodeWithText(wrong).performTextReplacement(game.adminPin)
        submit("Spielleitung übernehmen")
        rule.await("Spielleitungs-PIN: ${game.adminPin}")
        assertEquals(game.gameId, c.repo.session.value!!.gameId)
    }

    @Test
    fun typedServerAddressIsUsedAndStoredOnlyOnSubmit() {
        // Stores an address that will not answer, so a create that succeeds can only have used the
        // typed address.
        runBlocking { c.settings.setServerUrl("http://127.0.0.1:9") }
        rule.onNodeWithText("Server").performClick()
        rule.onNodeWithText("http://127.0.0.1:9").performTextReplacement(standIn.url)
        // Typing alone does not store anything.
        assertEquals("http://127.0.0.1:9", runBlocking { c.settings.serverUrl.first() })
        mode("Spiel anlegen")
        rule.onNodeWithText("Teamname").performTextReplacement("Leitung")
        submit("Spiel anlegen")
        rule.await("Spielleitungs-PIN: ")
        // After the create, the typed URL is stored in the settings and also recorded in the
        // session.
        assertEquals(standIn.url, runBlocking { c.settings.serverUrl.first() })
        assertEquals(standIn.url, c.repo.session.value!!.serverUrl)
    }
}
