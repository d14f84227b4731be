/*
 * Drives the end screen through MainActivity under Robolectric, while further handsets talk to the
 * server from the StandIn rule, each as an OtherDevice with its own token. Helpers build the scene
 * step by step. adminGame makes the app the game leadership and opens a second connection with its
 * token. team and player add teams and joined handsets. endedGame starts and ends a two-team game,
 * and catch plays one confirmed catch. The url field is set by adminGame or by a test and must be
 * set before player or device are used. Every OtherDevice created is closed after each test.
 */
package de.vellerex.burghunt.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.vellerex.burghunt.app.data.ApiFailure
import de.vellerex.burghunt.server.StandInServer
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Gnandstein
import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.*
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Die Jobs des Endbildschirms (ENDE) gegen den Platzhalter-Server, bedient wie von Hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EndScreenTest {
    /**
     * Order 0 puts this rule outside the compose rule, so the app and its server exist before
     * MainActivity launches and stay after it closes.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the container of the current app instance.
     */
    private val c get() = standIn.app.container
    private val devices = mutableListOf<OtherDevice>()
    private var url = ""

    @After
    fun closeDevices() = devices.forEach { it.close() }

    private fun device(token: String) = OtherDevice(url, token).also { devices += it }

    /**
     * Waits up to 10 s for the first non-null info that matches ok; a timeout throws and fails the
     * test.
     */
    private fun OtherDevice.awaitInfo(ok: (GameInfo) -> Boolean) =
        runBlocking { withTimeout(10_000) { info.filterNotNull().first(ok) } }

    /** Die App legt als Spielleitung ein Spiel mit Spielfeld und Homebase an; dazu ein Admin-Handy mit ihrem Zugang. */
    private fun adminGame(server: String = standIn.url): OtherDevice {
        url = server
        // Going through repo makes the app itself hold the leadership session, which the next line
        // reads back for its token.
        runBlocking { c.repo.createGame(url, "Burg", "Leitung") }
        val castle = Gnandstein.castle
        return device(runBlocking { c.settings.session.first()!! }.token).apply {
            // Four corners 300 m from the castle at bearings 0, 90, 180 and 270 give a
            // diamond-shaped field, with the homebase at its centre.
            send(AdminSetArea(listOf(0.0, 90.0, 180.0, 270.0).map { Geo.destination(castle, it, 300.0) }))
            send(AdminSetHomebase(Homebase(castle)))
        }
    }

    private fun OtherDevice.team(name: String, role: Role): String {
        // Picks the TeamColor whose index equals the current team count, so the first team gets
        // entry 0, the second entry 1, and so on. awaitInfo { true } only waits for any info to
        // arrive.
        send(AdminUpsertTeam(null, name, TeamColor.entries[awaitInfo { true }.teams.size], role))
        return awaitInfo { i -> i.teams.any { it.name == name } }.teams.first { it.name == name }.teamId
    }

    /** Ein weiteres Handy tritt bei und kommt ins Team [teamId]. */
    private fun OtherDevice.player(name: String, teamId: String): OtherDevice {
        // Joins through the api, not the repo, so the app's own session stays the leadership one.
        val r = runBlocking { c.api.join(url, info.value!!.joinCode, name) }
        send(AdminAssignPlayer(r.playerId, teamId))
        return device(r.token)
    }

    /** Gejagten-Team Adler und Fänger-Team Falken, gestartet und beendet: der Endbildschirm steht. */
    private fun endedGame(server: String = standIn.url): OtherDevice = adminGame(server).apply {
        team("Adler", Role.GEJAGT)
        team("Falken", Role.FAENGER)
        send(AdminStart)
        send(AdminEnd)
        rule.await("Spielende")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** [hunter] meldet den Fang, [target] bestätigt ihn. */
    private fun catch(hunter: OtherDevice, target: OtherDevice, teamId: String) {
        hunter.send(ClaimCatch(teamId))
        // The target must first receive the catch prompt; its claimId ties the yes answer to this
        // claim.
        target.send(AnswerCatch(target.awaitView { it.catchPrompt != null }.catchPrompt!!.claimId, true))
        // Waiting for the status change keeps the next catch or revive from overlapping with this
        // one.
        target.awaitView { it.me.status != TeamStatus.AKTIV }
    }

    @Test
    fun rankingNumbersTheHuntedAndCountsTheHuntersCatches() {
        val admin = adminGame()
        val adler = admin.team("Adler", Role.GEJAGT)
        val biber = admin.team("Biber", Role.GEJAGT)
        admin.team("Dachs", Role.GEJAGT)
        val a = admin.player("Anna", adler)
        val b = admin.player("Ben", biber)
        val f = admin.player("Fritz", admin.team("Falken", Role.FAENGER))
        val g = admin.player("Gerd", admin.team("Geier", Role.FAENGER))
        admin.send(AdminStart)
        listOf(a, b, f, g).forEach { d -> d.awaitView { it.phase == Phase.VORSPRUNG } }
        val from = Gnandstein.castle
        val to = Geo.destination(from, 90.0, 120.0)
        // Two fixes 120 m apart eastward, with timestamps 1 and 2, give Adler a walked distance.
        // The assertion below truncates Geo.distanceM to whole metres to match the screen text.
        a.send(Fixes(listOf(Fix(from.lat, from.lon, 5f, 1), Fix(to.lat, to.lon, 5f, 2))))
        // Geier fängt Adler zweimal (dazwischen wiederbelebt), Falken fängt Biber, Dachs bleibt frei.
        catch(g, a, adler)
        // The revive in between lets Geier catch Adler a second time.
        admin.send(AdminReviveTeam(adler))
        a.awaitView { it.me.status == TeamStatus.AKTIV }
        catch(g, a, adler)
        catch(f, b, biber)
        admin.send(AdminEnd)
        rule.await("Spielende")
        // Die Rangliste führt die Fänger zuerst; die Gejagten zählen trotzdem ab 1.
        listOf("1. Adler", "2. Biber", "3. Dachs", "Falken", "1 Fang", "Geier", "2 Fänge", "nie gefangen")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onAllNodesWithText("0:00 frei").assertCountEquals(2)
        rule.onNodeWithText("${Geo.distanceM(from, to).toInt()} m gelaufen").assertExists()
        // Five teams exist and only Adler sent fixes, so four rows show 0 m.
        rule.onAllNodesWithText("0 m gelaufen").assertCountEquals(4)
    }

    @Test
    fun rematchSwapsOrKeepsTheRolesAndOpensTheNextRoundsLobby() {
        val admin = endedGame()
        fun adlerRole() = c.repo.info.value!!.teams.first { it.name == "Adler" }.role
        // Swapping roles opens the lobby of round 2, where Adler, formerly hunted, is now a
        // hunter.
        click("↺ Revanche – Rollen tauschen")
        rule.await("Spiel starten")
        assertEquals(2, c.repo.info.value!!.round)
        assertEquals(Role.FAENGER, adlerRole())
        admin.send(AdminStart)
        admin.send(AdminEnd)
        rule.await("Burg · Runde 2")
        // Keeping the roles for round 3 leaves Adler a hunter, as set by the swap before.
        click("Revanche – gleiche Rollen")
        rule.await("Spiel starten")
        assertEquals(3, c.repo.info.value!!.round)
        assertEquals(Role.FAENGER, adlerRole())
    }

    @Test
    fun deleteAfterConfirmingRemovesTheGameAndReturnsToTheStart() {
        endedGame()
        val code = c.repo.info.value!!.joinCode
        click("Spiel komplett löschen")
        rule.onNodeWithText("Spiel wirklich komplett löschen?").assertExists()
        rule.onNodeWithText("Löschen").performClick()
        rule.await("Einladungscode")
        // Joining with the old code must fail with UNKNOWN_CODE, which shows the server no longer
        // knows the game.
        val e = assertThrows(ApiFailure::class.java) { runBlocking { c.api.join(url, code, "Füchse") } }
        assertEquals("UNKNOWN_CODE", e.code)
    }

    @Test
    fun failedDeleteShowsItsErrorAndKeepsTheSession() {
        val server = StandInServer().apply { start() }
        endedGame(server.url)
        // Closing this server before the delete makes the request fail, so the error path runs
        // while the session is still stored.
        server.close()
        click("Spiel komplett löschen")
        rule.onNodeWithText("Löschen").performClick()
        rule.await("Server nicht erreichbar")
        rule.onNodeWithText("Spielende").assertExists()
        assertNotNull(c.repo.session.value)
    }

    @Test
    fun aPlayerLeavesTheEndedGameBackToTheStart() {
        url = standIn.url
        // Here the game is created over the api, so another device holds the leadership and the
        // app joins through the repo as a plain player.
        val game = runBlocking { c.api.createGame(url, "Burg", "Leitung") }
        val admin = device(game.token)
        runBlocking { c.repo.joinGame(url, game.joinCode, "Füchse") }
        admin.send(AdminStart)
        admin.send(AdminEnd)
        rule.await("Die Spielleitung entscheidet, ob es eine Revanche gibt.")
        // Players get no delete button.
        rule.onNodeWithText("Spiel komplett löschen").assertDoesNotExist()
        click("Spiel verlassen")
        rule.await("Einladungscode")
    }
}
