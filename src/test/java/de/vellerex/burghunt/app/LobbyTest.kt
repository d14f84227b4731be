/*
 * Drives MainActivity's lobby under Robolectric against the server that StandIn provides, tapping
 * through UI text as a user would. StandIn runs first, so the app already points at that server
 * and holds no session. Games are created through c.api or c.repo, and OtherDevice opens a second
 * connection as admin or player. Permissions, GPS, battery and power settings are set through
 * Robolectric shadows, and GameService only exists once hostServices() handles the app's start
 * request. Checklist marks are read from the semantics tree, and game state is awaited on
 * c.repo.info with a 10-second limit.
 */
package de.vellerex.burghunt.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import de.vellerex.burghunt.app.service.GameService
import de.vellerex.burghunt.shared.model.*
import de.vellerex.burghunt.shared.protocol.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Die Jobs der Lobby (Spieler, Spielleitung) gegen den Platzhalter-Server, wie von Hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LobbyTest {
    /**
     * Order 0 runs StandIn.before() ahead of the activity launch, so the stored server URL is
     * already the test server's and the session is cleared.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use reads the container of the application that is current at that
     * moment.
     */
    private val c get() = standIn.app.container

    /** Tippt auf den [i]-ten Knoten mit [text] (wo es geht, erst hinscrollen). */
    private fun click(text: String, i: Int = 0) =
        rule.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }.performClick()

    /** Das Zeichen vor einem Punkt der Checkliste: ✓, ✗ (Pflicht fehlt) oder ! (Kür fehlt). */
    private fun mark(label: String): String {
        // The mark is the sibling directly before the label under the same parent. If the label
        // were the first child, the index would be -1 and the lookup would throw.
        val n = rule.onNodeWithText(label).fetchSemanticsNode()
        val row = n.parent!!.children
        return row[row.indexOfFirst { it.id == n.id } - 1].config[SemanticsProperties.Text].joinToString()
    }

    /**
     * runCatching makes a missing node or a missing mark count as "not yet", so the wait keeps
     * polling for up to 10 s instead of failing at once.
     */
    private fun awaitMark(label: String, m: String) = rule.waitUntil(10_000) { runCatching { mark(label) }.getOrNull() == m }

    /** Wie der Systemdialog: erteilt, was die App zuletzt erbeten hat, und meldet es zurück. */
    private fun grantRequested() {
        // Holds the request code and permissions of the activity's most recent requestPermissions
        // call.
        val r = shadowOf(rule.activity).lastRequestedPermission
        // The grant goes into the application shadow so later permission checks see it. The
        // callback alone would not change that.
        shadowOf(standIn.app).grantPermissions(*r.requestedPermissions)
        // An all-zero IntArray reports every permission as PERMISSION_GRANTED, which is 0, as a
        // system dialog would.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size)) }
    }

    /** Zurück aus den Einstellungen (geöffnet mit [action]): die Activity pausiert und läuft wieder. */
    private fun backFromSettings(action: String?) {
        // nextStartedActivity consumes the queued intent, so each settings screen can be checked
        // only once.
        action?.let { assertEquals(it, shadowOf(rule.activity).nextStartedActivity.action) }
        // STARTED then RESUMED takes the activity through onPause and onResume, which is where the
        // app can re-read the system state.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    /** Standort und Benachrichtigungen in den Einstellungen erlaubt. */
    private fun allowInSettings() {
        // Passing null skips the intent check, because no settings screen was actually opened
        // here.
        shadowOf(standIn.app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        backFromSettings(null)
    }

    private val location get() = shadowOf(standIn.app.getSystemService(LocationManager::class.java))

    /**
     * The location reaches any registered listeners with the given accuracy and a current
     * wall-clock timestamp.
     */
    private fun gpsFix(p: LatLng, accuracy: Float) = location.simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon; this.accuracy = accuracy; time = System.currentTimeMillis()
        },
    )

    @Test
    fun preCheckFixesThenReadyStartsTheServiceAndLeaveStopsIt() {
        // The game is made through the API, so the admin token stays outside the app and only
        // OtherDevice acts as leader.
        val g = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        OtherDevice(standIn.url, g.token).use { it.send(AdminSetArea(square)) }
        // GPS is switched off and the battery set to 30 % before joining, so the checklist starts
        // with failing items.
        location.setLocationEnabled(false)
        shadowOf(standIn.app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 30)
        runBlocking { c.repo.joinGame(standIn.url, g.joinCode, "Füchse") }
        // Waiting for the server row first ensures the checklist is rendered before the marks are
        // read.
        awaitMark("Server erreichbar", "✓")
        val ready = rule.onNodeWithText("Ich bin bereit", substring = true)
        ready.assertIsNotEnabled()
        rule.onNodeWithText("Erst die rot markierten Punkte beheben.").assertExists()
        val fine = "Standort „Genau\" erlaubt"
        // All three required items start as ✗, which is why the ready button is disabled.
        for (item in listOf(fine, "GPS eingeschaltet", "Benachrichtigungen erlaubt")) assertEquals("✗", mark(item))
        click("Erlauben")
        grantRequested()
        awaitMark(fine, "✓")
        // The first "Erlauben" node now belongs to the notification item, as the mark awaited next
        // confirms.
        click("Erlauben")
        grantRequested()
        awaitMark("Benachrichtigungen erlaubt", "✓")
        // Still disabled because GPS is off.
        ready.assertIsNotEnabled()
        click("Einstellungen")
        // GPS is enabled before returning, so the resumed activity sees it on its re-check.
        location.setLocationEnabled(true)
        backFromSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        awaitMark("GPS eingeschaltet", "✓")
        // Akku-Punkte sind Kür: Sie sperren nichts.
        assertEquals("!", mark("Akku mindestens 50 %"))
        rule.onNodeWithText("Gerade 30 %. Powerbank einpacken.").assertExists()
        click("Ausschalten")
        // The power-manager shadow must report the exemption before the resume, or the mark stays
        // unchanged.
        shadowOf(standIn.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(standIn.app.packageName, true)
        backFromSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        awaitMark("Akku-Optimierung für Burghunt aus", "✓")
        // Every required item is now ✓. The battery item stays "!" and does not block the button.
        ready.performScrollTo().assertIsEnabled().performClick()
        // Creates the GameService that the ready tap asked to start, so its location and map work
        // can run.
        standIn.hostServices()
        rule.await("Bereit! Jetzt darf der Bildschirm aus")
        // Der Dienst meldet GPS-Fixes und speichert die Karte offline.
        gpsFix(square[0], 8f)
        awaitMark("GPS-Empfang besser als 30 m", "✓")
        awaitMark("Karte offline gespeichert", "✓")
        click("Spiel verlassen")
        rule.await("Einladungscode")
        // Leaving queues a stopService. hostServices destroys the created service, and only then
        // does GameService.running become false.
        standIn.hostServices()
        assertFalse(GameService.running.value)
    }

    @Test
    fun playerSeesOwnTeamTeammatesAndTeamDevice() {
        val g = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        val mate = runBlocking { c.api.join(standIn.url, g.joinCode, "Igel") }
        runBlocking { c.repo.joinGame(standIn.url, g.joinCode, "Füchse") }
        rule.await("Die Spielleitung teilt dich gleich einem Team zu.")
        val me = c.repo.session.value!!.playerId
        OtherDevice(standIn.url, g.token).use { admin ->
            admin.send(AdminUpsertTeam(null, "Eulen", TeamColor.LILA, Role.GEJAGT))
            // Reads the app's own copy of the game info, so the team id is known once the app has
            // received the update.
            val team = awaitInfo { it.teams.isNotEmpty() }.teams[0].teamId
            admin.send(AdminAssignPlayer(me, team))
            rule.await("Eulen")
            // With the player alone in the team and no team device chosen, neither substring
            // appears anywhere.
            assertEquals(0, rule.onAllNodes(hasText("Team-Handy", true) or hasText("Mit dir", true)).fetchSemanticsNodes().size)
            admin.send(AdminAssignPlayer(mate.playerId, team))
            admin.send(AdminAssignPlayer(me, team, teamDevice = true))
            rule.await("Dieses Handy ist euer Team-Handy: Nur sein Standort zählt im Spiel.")
            rule.onNodeWithText("Mit dir im Team: Igel").assertExists()
        }
    }

    @Test
    fun adminStartTabShowsPlayersAndProblemsAndStartsEveryone() {
        val (fuchs, igel) = adminGame()
        // Connecting with Fuchs's token makes Fuchs online. Igel never connects and shows as ○.
        val player = OtherDevice(standIn.url, fuchs.token) // online, mit Standort
        player.send(Fixes(listOf(Fix(51.012, 12.505, 5f, System.currentTimeMillis()))))
        rule.await("● Fuchs · ohne Team · Standort ok")
        rule.onNodeWithText("○ Igel · ohne Team").assertExists()
        val start = rule.onNodeWithText("Spiel starten").assertIsNotEnabled()
        // Compares the ordered list of all bullet texts exactly, so an extra, missing or reordered
        // problem keeps it waiting.
        fun problems(vararg p: String) = rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("• ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() } == p.map { "• $it" }
        }
        problems("Spielfeld: mindestens 3 Ecken nötig", "Die Homebase fehlt", "Es gibt kein Fänger-Team", "Es gibt kein Gejagten-Team")
        // Die Checks dieses Handys geben die Probe frei.
        val probe = rule.onNodeWithText("Offlinekarten zur Probe laden").assertIsNotEnabled()
        allowInSettings()
        probe.performScrollTo().assertIsEnabled().performClick()
        // The probe tap asks for the service. Once it is created, the button disappears.
        standIn.hostServices()
        probe.assertDoesNotExist()
        // Kanten kreuzen sich, Fänger-Team leer, Gejagten-Team ohne Team-Handy.
        c.repo.send(AdminSetArea(listOf(square[0], square[1], square[3], square[2])))
        c.repo.send(AdminSetHomebase(Homebase(square[0])))
        c.repo.send(AdminUpsertTeam(null, "Wölfe", TeamColor.ROT, Role.FAENGER))
        c.repo.send(AdminUpsertTeam(null, "Eulen", TeamColor.BLAU, Role.GEJAGT))
        // Teams arrive in creation order, so the first is Wölfe and the second is Eulen.
        val (wolves, owls) = awaitInfo { it.teams.size == 2 }.teams
        // Igel joins Eulen without the team-device flag, which produces the third problem.
        c.repo.send(AdminAssignPlayer(igel.playerId, owls.teamId))
        problems("Spielfeld: Kanten kreuzen sich", "Fänger-Team Wölfe hat niemanden", "Team Eulen hat kein Team-Handy")
        start.assertIsNotEnabled()
        c.repo.send(AdminSetArea(square))
        c.repo.send(AdminAssignPlayer(fuchs.playerId, wolves.teamId))
        c.repo.send(AdminAssignPlayer(igel.playerId, owls.teamId, teamDevice = true))
        rule.await("Alles bereit.")
        awaitMark("Karte offline gespeichert", "✓")
        start.performScrollTo().assertIsEnabled().performClick()
        rule.await("SOS") // der Spielbildschirm
        // The second device must also switch to the VORSPRUNG phase. use closes its connection
        // afterwards.
        player.use { it.awaitView { v -> v.phase == Phase.VORSPRUNG } }
    }

    /** Die App legt das Spiel an und leitet es; Fuchs und Igel treten bei. */
    private fun adminGame(): List<JoinResponse> {
        // Created through repo, so the app itself holds the admin session and shows the leader
        // screens.
        runBlocking { c.repo.createGame(standIn.url, "Burg", "Leitung") }
        rule.await("Spielleitungs-PIN")
        return listOf("Fuchs", "Igel").map { runBlocking { c.api.join(standIn.url, c.repo.session.value!!.joinCode!!, it) } }
    }

    /**
     * Skips null values and returns the first info that matches. On timeout it fails with the last
     * value seen.
     */
    private fun awaitInfo(ok: (GameInfo) -> Boolean): GameInfo =
        runBlocking { withTimeoutOrNull(10_000) { c.repo.info.filterNotNull().first(ok) } } ?: error("game: ${c.repo.info.value}")

    private fun map(long: Boolean, p: LatLng) = rule.runOnUiThread {
        val at = org.maplibre.android.geometry.LatLng(p.lat, p.lon)
        // Taps the most recently created map after converting to MapLibre coordinates. long
        // chooses a long press.
        MapView.instances.last().map.run { if (long) longClick(at) else click(at) }
    }

    @Test
    fun adminFieldTabDrawsChecksAndSendsAreaAndHomebase() {
        adminGame()
        allowInSettings()
        click("Offlinekarten zur Probe laden")
        standIn.hostServices()
        // The phone's own location becomes corner d, which "+ Ecke hier" adds later.
        gpsFix(square[3], 5f)
        click("Spielfeld")
        rule.await("Ecken zeichnen")
        val (a, b, cc, d) = square
        val send = rule.onNodeWithText("Polygon senden")
        // Tapping a, b, d, cc gives the same bow tie as square order 0,1,3,2.
        for (p in listOf(a, b, d, cc)) map(false, p)
        rule.await("4 Ecken")
        rule.onNodeWithText("Kanten kreuzen sich").assertExists()
        send.assertIsNotEnabled()
        click("− Ecke")
        rule.await("3 Ecken")
        send.assertIsEnabled()
        map(true, LatLng(d.lat - 0.001, d.lon + 0.001)) // lang: die nächste Ecke (d) fällt weg
        rule.await("2 Ecken")
        rule.onNodeWithText("mindestens 3 Ecken nötig").assertExists()
        map(false, cc)
        click("+ Ecke hier") // eigener Standort = d
        // Corners a, b, cc, d span 0.006° of latitude (about 0.667 km) by 0.01° of longitude at
        // about 51° (about 0.700 km), which is about 0.467 km² and is shown as 0,47.
        rule.await("4 Ecken · 0,47 km²")
        click("Homebase zeichnen")
        val home = LatLng(51.013, 12.505)
        map(false, home)
        // Sets the radius slider to 50, which the label shows as "Homebase 50 m".
        rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(50f) }
        rule.await("Homebase 50 m")
        send.assertIsEnabled().performClick()
        click("Homebase senden")
        rule.await("Gespeichert: 4 Ecken, Homebase gesetzt")
        // The saved area equals square, so the corner order on the server is a, b, cc, d.
        awaitInfo { it.area == square && it.homebase == Homebase(home, 50.0) }
        click("Zurücksetzen")
        rule.await("0 Ecken · 0,00 km²")
    }

    @Test
    fun adminTeamsTabCreatesDeletesAssignsAndRemoves() {
        val (fuchs, igel) = adminGame()
        click("Teams")
        rule.onNodeWithText("Teamname (optional)").performTextInput("Wölfe")
        click("Blau")
        click("Fänger")
        click("Team anlegen")
        // Compares "name COLOR ROLE" strings in order, so order and count must match exactly.
        fun teams(vararg t: String) = awaitInfo { i -> i.teams.map { "${it.name} ${it.color} ${it.role}" } == t.toList() }.teams
        teams("Wölfe BLAU FAENGER")
        // Blue is disabled because Wölfe already uses it.
        rule.onNodeWithText("Blau").assertIsNotEnabled()
        // Ohne Namen heißt das Team nach der ersten freien Farbe; die Rolle ist wieder "Gejagt".
        click("Team anlegen")
        teams("Wölfe BLAU FAENGER", "Team Rot ROT GEJAGT")
        // The first "Löschen" removes Wölfe, leaving only Team Rot.
        click("Löschen")
        val red = teams("Team Rot ROT GEJAGT")[0]
        click("Team wählen")
        // With the choice open, several nodes read "Team Rot", and the last one is tapped.
        rule.onAllNodesWithText("Team Rot").onLast().performClick()
        // The first player row belongs to Fuchs, as this awaited assignment confirms.
        awaitInfo { i -> i.players.any { it.playerId == fuchs.playerId && it.teamId == red.teamId } }
        rule.onNode(isToggleable()).performScrollTo().performClick() // Team-Handy
        awaitInfo { it.teams[0].teamDevice == fuchs.playerId }
        // Index 1 is the second row's button, which removes Igel from the game.
        click("Entfernen", 1)
        awaitInfo { i -> i.players.none { it.playerId == igel.playerId } }
        // With one team left, the loop raises the count to 8, after which creating teams is
        // disabled.
        for (n in 2..8) {
            click("Team anlegen")
            awaitInfo { it.teams.size == n }
        }
        rule.onNodeWithText("Team anlegen").assertIsNotEnabled()
    }

    @Test
    fun adminRulesTabShowsValidationAndSendsOnlyValidRules() {
        adminGame()
        click("Regeln")
        fun field(label: String, v: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(v)
        field("Ping alle … Sekunden", "60")
        field("Pingzeit-Schwankung ± (Sek.)", "30")
        click("Regeln speichern")
        // A jitter of 30 s is not less than half of 60 s, so saving is refused locally. The next
        // value of 20 s passes.
        rule.await("Die Ping-Verschiebung muss kleiner als das halbe Intervall sein")
        field("Pingzeit-Schwankung ± (Sek.)", "20")
        field("Jagdzeit (Min.)", "30")
        rule.onAllNodes(isToggleable())[0].performClick() // "Elegant" aus: RAUS
        click("Regeln speichern")
        // 30 minutes is 1,800,000 ms. Any fields not listed keep their default values.
        awaitInfo { it.config == GameConfig(huntMs = 30 * 60_000, pingIntervalMs = 60_000, pingJitterMs = 20_000, afterCatch = AfterCatch.RAUS) }
        rule.onNodeWithText("Die Ping-Verschiebung", substring = true).assertDoesNotExist()
        // Eine Ablehnung käme als Toast: Ungültiges ging nie hinaus.
        rule.waitForIdle()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /**
     * Corners listed around the ring without crossing: south-west, south-east, north-east,
     * north-west.
     */
    private val square = listOf(LatLng(51.01, 12.5), LatLng(51.01, 12.51), LatLng(51.016, 12.51), LatLng(51.016, 12.5))
}
