/*
 * Plays the game screen through the head start and the hunt, using MainActivity under Robolectric.
 * game() prepares each test the same way. It creates a game over the api with a separate
 * leadership handset, adds teams Wölfe (hunters) and Hasen (hunted), and has the app either join
 * as Fuchs into a named team or take over the leadership with the admin PIN. It then sets field,
 * homebase and config and starts the game. By default the head start is 0, so the hunt runs at
 * once. Extra handsets come from player(), and all are closed after each test. Assertions read the
 * UI through the compose rule and the server's view through the leadership handset's flows.
 */
package de.vellerex.burghunt.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Gnandstein
import de.vellerex.burghunt.shared.model.AfterCatch
import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.AdminAssignPlayer
import de.vellerex.burghunt.shared.protocol.AdminPlaceJokerBox
import de.vellerex.burghunt.shared.protocol.AdminSetArea
import de.vellerex.burghunt.shared.protocol.AdminSetConfig
import de.vellerex.burghunt.shared.protocol.AdminSetHomebase
import de.vellerex.burghunt.shared.protocol.AdminStart
import de.vellerex.burghunt.shared.protocol.AdminUpsertTeam
import de.vellerex.burghunt.shared.protocol.AnswerCatch
import de.vellerex.burghunt.shared.protocol.ClaimCatch
import de.vellerex.burghunt.shared.protocol.Fixes
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.Sos
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.geometry.LatLng as MapLatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Die Jobs des Spielbildschirms in VORSPRUNG und JAGD gegen den Platzhalter-Server: Spieler und
 * Spielleitung, bedient wie von Hand. Die Leitung (bzw. weitere Handys) sind [OtherDevice]s.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GameScreenTest {
    /**
     * Order 0 wraps the compose rule, so the server and app exist before MainActivity starts.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val c get() = standIn.app.container
    private val castle = Gnandstein.castle
    /**
     * This point is 400 m north of the castle. The field's corners lie 150 m out on the diagonals,
     * so its north edge is about 106 m from the castle and this point is well outside.
     */
    private val outside = Geo.destination(castle, 0.0, 400.0)
    private lateinit var admin: OtherDevice
    private lateinit var code: String
    private val devices = mutableListOf<OtherDevice>()
    /**
     * Maps team name to teamId; it is filled once both teams exist on the server.
     */
    private val team = mutableMapOf<String, String>()

    @After
    fun close() = devices.forEach { it.close() }

    /**
     * Reads the leadership handset's info, waiting up to 10 s for one that satisfies ok.
     */
    private fun info(ok: (GameInfo) -> Boolean) = runBlocking { withTimeout(10_000) { admin.info.filterNotNull().first(ok) } }
    /**
     * Looks the player up by name, so it first waits until the join shows in the info.
     */
    private fun assign(name: String, teamName: String) =
        admin.send(AdminAssignPlayer(info { i -> i.players.any { it.name == name } }.players.first { it.name == name }.playerId, team[teamName]))

    /** Laufendes Spiel: Fänger "Wölfe", Gejagte "Hasen"; die App spielt in [me] mit, bei null übernimmt sie die Leitung. */
    private fun game(me: String?, config: GameConfig = GameConfig(headStartMs = 0)) {
        val g = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        code = g.joinCode
        admin = OtherDevice(standIn.url, g.token).also { devices += it }
        admin.send(AdminUpsertTeam(null, "Wölfe", TeamColor.ROT, Role.FAENGER))
        admin.send(AdminUpsertTeam(null, "Hasen", TeamColor.BLAU, Role.GEJAGT))
        info { it.teams.size == 2 }.teams.forEach { team[it.name] = it.teamId }
        // takeover with the admin PIN makes the app a leadership device named Ersatz. joinGame
        // followed by assign puts it into team me under the name Fuchs.
        if (me == null) runBlocking { c.repo.takeover(standIn.url, code, g.adminPin, "Ersatz") }
        else runBlocking { c.repo.joinGame(standIn.url, code, "Fuchs") }.also { assign("Fuchs", me) }
        admin.send(AdminSetArea(listOf(45.0, 135.0, 225.0, 315.0).map { Geo.destination(castle, it, 150.0) }))
        admin.send(AdminSetHomebase(Homebase(castle)))
        admin.send(AdminSetConfig(config))
        admin.send(AdminStart)
        // The awaited phase text depends on the config: a positive head start means VORSPRUNG
        // first, otherwise the hunt begins directly.
        rule.await(if (config.headStartMs > 0) "Phase: VORSPRUNG" else "Phase: JAGD")
    }

    /** Weiteres Handy im Team [teamName]. */
    private fun player(name: String, teamName: String): OtherDevice {
        val j = runBlocking { c.api.join(standIn.url, code, name) }
        assign(name, teamName)
        // Returns only after the new handset sees its own team assignment.
        return OtherDevice(standIn.url, j.token).also { devices += it; it.awaitView { v -> v.me.teamId != null } }
    }

    /**
     * Uses accuracy 5 and the current time as timestamp; the battery and mock arguments let tests
     * trigger device warnings.
     */
    private fun fix(p: LatLng, battery: Int? = null, mock: Boolean = false) = Fix(p.lat, p.lon, 5f, System.currentTimeMillis(), battery, mock)
    /**
     * Waits until a clickable node whose whole text equals text exists, then clicks it; hasText
     * matches the whole text by default.
     */
    private fun tap(text: String) = (hasText(text) and hasClickAction()).let { rule.await(it); rule.onNode(it).performClick() }
    /**
     * Substring match with a 10 s timeout, so every node containing the text must disappear.
     */
    private fun gone(text: String) = rule.waitUntilDoesNotExist(hasText(text, substring = true), 10_000)
    /**
     * Holds for 2100 ms, just over the two seconds the test name gives for an SOS hold.
     */
    private fun SemanticsNodeInteraction.hold() = performTouchInput { down(center); advanceEventTime(2100); up() }
    private val myId get() = c.repo.session.value!!.playerId

    // ---------- Spieler ----------

    @Test
    fun countdownRunsAndOnlyTheHuntShowsTheHuntedTheirRibbon() {
        // GameConfig() keeps its default head start, so the game begins in VORSPRUNG.
        game("Hasen", GameConfig())
        rule.await("4:5")
        rule.onNodeWithText("Phase: VORSPRUNG · Rolle: GEJAGT").assertExists()
        // The hunted show no Verborgen ribbon during the head start. Setting headStartMs to 0
        // mid-game switches to JAGD, where the ribbon appears.
        gone("Verborgen")
        admin.send(AdminSetConfig(GameConfig(headStartMs = 0)))
        rule.await("Phase: JAGD")
        rule.await("44:5")
        rule.await("Verborgen")
    }

    @Test
    fun outOfFieldBannerFollowsTheServersInField() {
        game("Hasen")
        c.repo.reportFix(fix(outside))
        rule.await("Außerhalb des Spielfelds! Zurück! Ab 250 m seid ihr raus.")
        c.repo.reportFix(fix(castle))
        gone("Außerhalb des Spielfelds")
    }

    @Test
    fun hunterUsesJokersOfItsRoleAfterConfirmingAndStealthAsksForATeam() {
        game("Wölfe")
        // As hunter, the app sees neither the Störsender joker nor the Verborgen ribbon.
        gone("Störsender")
        gone("Verborgen")
        // The first dialog is cancelled to show that nothing is used until Einsetzen is confirmed;
        // after that the count drops from 1 to 0.
        tap("Radar (1)")
        tap("Abbrechen")
        tap("Radar (1)")
        rule.await("Radar einsetzen? Noch 1 übrig.")
        tap("Einsetzen")
        rule.await("Radar (0)")
        rule.await("Radar: noch –:––")
        // Stealth-Tracking asks for a target team before it runs.
        tap("Stealth-Tracking (1)")
        rule.await("Stealth-Tracking auf welches Team?")
        tap("Hasen")
        rule.await("Stealth-Tracking auf Hasen: noch ")
    }

    @Test
    fun hunterReportsACatchOnAPickedHuntedTeam() {
        game("Wölfe")
        val hase = player("Hase", "Hasen")
        tap("Fang melden")
        rule.await("Wen habt ihr gefangen?")
        // The picker offers no clickable entry for the app's own team Wölfe.
        rule.onNode(hasText("Wölfe") and hasClickAction()).assertDoesNotExist()
        tap("Hasen")
        assertEquals("Wölfe", hase.awaitView { it.catchPrompt != null }.catchPrompt!!.byTeamName)
    }

    @Test
    fun huntedAnswerTheCatchPromptNoThenYes() {
        game("Hasen")
        val wolf = player("Wolf", "Wölfe")
        wolf.send(ClaimCatch(team["Hasen"]!!))
        rule.await("Team Wölfe sagt, sie haben euch abgeschlagen.")
        // Answering no turns the claim into one dispute at the leadership and closes the prompt; a
        // second claim is then confirmed.
        tap("Nein")
        admin.awaitView { it.admin!!.disputes.size == 1 }
        gone("Abgeschlagen?")
        wolf.send(ClaimCatch(team["Hasen"]!!))
        rule.await("Abgeschlagen?")
        tap("Ja, gefangen")
        rule.await("Euer Team ist gefangen. Ab zur Homebase.")
    }

    @Test
    fun huntedReportThemselvesCaught() {
        // With AfterCatch.RAUS, a self-reported catch takes the team out and removes the report
        // button.
        game("Hasen", GameConfig(headStartMs = 0, afterCatch = AfterCatch.RAUS))
        tap("Wir wurden gefangen")
        rule.await("Gefangen?")
        tap("Ja, gefangen")
        rule.await("Euer Team ist raus.")
        gone("Wir wurden gefangen")
    }

    @Test
    fun jokerChoiceOffersTheRolesJokersWhileAChoiceIsPending() {
        game("Hasen")
        // The box is placed at the castle and the app's fix lands right on it, which opens the
        // choice. Späher is offered, Radar is not.
        admin.send(AdminPlaceJokerBox(castle))
        admin.awaitView { it.jokerBox != null }
        c.repo.reportFix(fix(castle))
        rule.await("Joker wählen")
        gone("Radar")
        tap("Späher")
        rule.await("Späher (2)")
        gone("Joker wählen")
    }

    @Test
    fun sosNeedsATwoSecondHoldAndEndsTheSameWay() {
        game("Hasen")
        val sos = rule.onNodeWithText("SOS")
        // A plain click does not count as a hold.
        sos.performClick()
        // Vom Knopf abrutschen ist auch kein Halten.
        sos.performTouchInput { down(center); moveBy(Offset(-300f, 0f)); up() }
        // Der Fix geht danach über denselben Socket: ist er angekommen, wäre ein SOS es auch.
        c.repo.reportFix(fix(castle))
        // Waits until the leadership sees this device's fix, then checks that no SOS arrived in
        // the meantime.
        assertEquals(emptyList<String>(), admin.awaitView { v -> v.admin!!.devices.any { it.playerId == myId && it.lastFixAtMs != null } }.admin!!.sos)
        sos.hold()
        // The hold raises an SOS for exactly this player. The button then switches to its off
        // label, which needs the same hold.
        admin.awaitView { it.admin!!.sos == listOf(myId) }
        rule.await("SOS\naus")
        rule.onNodeWithText("SOS\naus").hold()
        admin.awaitView { it.admin!!.sos.isEmpty() }
        rule.await(hasText("SOS"))
    }

    @Test
    fun locationButtonCentresTheMapOnTheOwnFix() {
        game("Hasen")
        val p = Geo.destination(castle, 90.0, 50.0)
        c.repo.reportFix(fix(p))
        // Waits until the fix has reached the view as a marker before the camera is read.
        rule.waitUntil(10_000) { c.repo.view.value!!.markers.isNotEmpty() }
        rule.waitForIdle()
        val map = MapView.instances.last().map
        // The camera has no target yet, so the map has not been centred on anything.
        assertNull(map.camera!!.target)
        // Der Knopf "Zu mir" trägt nur ein Symbol.
        rule.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        rule.waitForIdle()
        // The button moves the camera to the exact fix at zoom 16.5.
        assertEquals(MapLatLng(p.lat, p.lon), map.camera!!.target)
        assertEquals(16.5, map.camera!!.zoom!!, 0.0)
    }

    @Test
    fun mapViewGetsEachLifecycleCallOnce() {
        game("Hasen")
        // Going to CREATED pauses and stops the activity, and going back to RESUMED starts and
        // resumes it; the map view must receive each call once.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        val calls = MapView.instances.last().lifecycleCalls
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "start", "resume"), calls)
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying must add exactly pause, stop and destroy after the first seven calls.
        assertEquals(listOf("pause", "stop", "destroy"), calls.drop(7))
    }

    @Test
    fun leaveAsksStopsTheServiceAndReturnsToTheStart() {
        game("Hasen")
        tap("Spiel verlassen")
        tap("Verlassen")
        rule.await("Spiel anlegen")
        assertNull(c.repo.session.value)
        // Robolectric records stopService calls on the application, and the next recorded one must
        // name GameService.
        assertEquals(GameService::class.java.name, shadowOf(standIn.app).nextStoppedService.component!!.className)
    }

    // ---------- Spielleitung ----------

    @Test
    fun adminPausesAndResumesFromTheOverlay() {
        game(null)
        tap("Pause")
        rule.await("Bitte stehen bleiben.")
        // The pause is checked both on screen and at the server, through the leadership handset's
        // view.
        admin.awaitView { it.paused }
        tap("Weiter")
        admin.awaitView { !it.paused }
        gone("PAUSE")
    }

    @Test
    fun adminPlacesTheJokerBoxAtRandomOrByOneMapTap() {
        game(null)
        tap("Jokerkiste zufällig")
        // The random box is kept so the tapped placement can be told apart by its boxId.
        val first = admin.awaitView { it.jokerBox != null }.jokerBox!!
        tap("Jokerkiste setzen")
        rule.await("Auf Karte tippen …")
        val map = MapView.instances.last().map
        // A map click during placement sets the box at exactly that point.
        rule.runOnUiThread { map.click(MapLatLng(castle.lat, castle.lon)) }
        val box = admin.awaitView { it.jokerBox!!.boxId != first.boxId }.jokerBox!!
        assertEquals(castle, LatLng(box.lat, box.lon))
        rule.await("Jokerkiste setzen")
        // After placing, tap mode has ended, so a further click is not consumed and returns false.
        rule.runOnUiThread { assertFalse(map.click(MapLatLng(castle.lat, castle.lon))) }
    }

    @Test
    fun adminCallsTheShowdownOnce() {
        game(null)
        tap("Showdown")
        admin.awaitView { it.showdown }
        // After it is called, the Showdown button is gone.
        gone("Showdown")
    }

    @Test
    fun adminEndsTheGameForAllAfterConfirming() {
        game(null)
        tap("Spiel beenden")
        rule.await("Spiel wirklich beenden?")
        tap("Beenden")
        admin.awaitView { it.phase == Phase.ENDE }
        rule.await("Spielende")
    }

    @Test
    fun adminSeesEachDeviceWithItsWarnings() {
        game(null)
        // Fuchs reports one fix outside the field with 20 % battery and the mock flag set. Dachs
        // disconnects at once, so his entry shows as offline.
        player("Fuchs", "Hasen").send(Fixes(listOf(fix(outside, battery = 20, mock = true))))
        player("Dachs", "Wölfe").close()
        tap("Handys (4)")
        rule.await("Standort simuliert! · außerhalb · Akku 20 %")
        rule.await("○ Dachs · Wölfe")
        rule.onNodeWithText("offline").assertExists()
    }

    @Test
    fun adminConfirmsOrRejectsDisputesAndRevivesATeam() {
        game(null)
        val wolf = player("Wolf", "Wölfe")
        val hase = player("Hase", "Hasen")
        fun dispute() {
            wolf.send(ClaimCatch(team["Hasen"]!!))
            hase.send(AnswerCatch(hase.awaitView { it.catchPrompt != null }.catchPrompt!!.claimId, false))
            // Each dispute is a claim answered with no, which the leadership sees as one open
            // dispute.
            rule.await("Streit (1)")
        }
        dispute()
        tap("Streit (1)")
        rule.await("Wölfe meldet: Hasen gefangen")
        tap("Fang bestätigen")
        // Confirming marks Hasen infected; Wieder aktiv then sets every team back to AKTIV and not
        // infected.
        rule.await("Hasen: infiziert")
        tap("Wieder aktiv")
        info { i -> i.teams.all { it.status == TeamStatus.AKTIV && !it.infected } }
        dispute()
        // Rejecting the second dispute leaves no open case and no team status line.
        tap("ablehnen")
        rule.await("Keine offenen Streitfälle.")
        rule.onNodeWithText("Hasen: ", substring = true).assertDoesNotExist()
    }

    @Test
    fun adminClearsAnOpenSos() {
        game(null)
        val fuchs = player("Fuchs", "Hasen")
        fuchs.send(Sos(true))
        rule.await("SOS von Fuchs")
        tap("Erledigt")
        // Erledigt clears the SOS at the server, and the hunted handset sees that in its own view.
        fuchs.awaitView { !it.me.sos }
        gone("SOS von Fuchs")
    }
}
