/*
 * Runs the app under Robolectric against the StandIn rule's server and checks its background work.
 * This covers GameService starting after "ready" or on the game screen, location requests at the
 * game's interval, notifications on the status, events and sos channels, and offline map regions.
 * setUp grants location and notification permissions, sets the battery capacity to 42 and empties
 * the region list. asPlayer creates a game, opens the leader as an OtherDevice and joins the app
 * as a player. until idles the main looper between checks, so service, location and offline
 * callbacks run. BackgroundRulesTest covers the helpers without an activity.
 */
package de.vellerex.burghunt.app.service

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.BatteryManager
import android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import de.vellerex.burghunt.app.BurghuntApp
import de.vellerex.burghunt.app.MainActivity
import de.vellerex.burghunt.app.OtherDevice
import de.vellerex.burghunt.app.StandIn
import de.vellerex.burghunt.app.await
import de.vellerex.burghunt.app.location.LocationSource
import de.vellerex.burghunt.app.map.OfflineMaps
import de.vellerex.burghunt.server.StandInServer
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.protocol.AdminPause
import de.vellerex.burghunt.shared.protocol.AdminSetArea
import de.vellerex.burghunt.shared.protocol.AdminSetConfig
import de.vellerex.burghunt.shared.protocol.AdminStart
import de.vellerex.burghunt.shared.protocol.AdminUpsertTeam
import de.vellerex.burghunt.shared.protocol.Sos
import de.vellerex.burghunt.shared.protocol.VersionInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Die Hintergrund-Jobs gegen den Platzhalter-Server: Standortdienst, Benachrichtigungen, Offline-Karte. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BackgroundTest {
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = standIn.app
    private val c get() = app.container
    /**
     * Getters, so each use asks the current app for the service or the region list.
     */
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val regions get() = OfflineManager.getInstance(app).regions

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        // The value 42 is what the leader later sees as the device's batteryPct.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BATTERY_PROPERTY_CAPACITY, 42)
        regions.clear()
    }

    /** Spiel mit der Spielleitung als weiterem Handy; die App tritt als Spieler bei. */
    private fun <T> asPlayer(block: (OtherDevice) -> T): T {
        // The game is created through c.api, so the app's session comes only from the joinGame
        // below.
        val g = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        // use closes the leader's connection when block returns or throws.
        return OtherDevice(standIn.url, g.token).use { admin ->
            runBlocking { c.repo.joinGame(standIn.url, g.joinCode, "Füchse") }
            block(admin)
        }
    }

    /**
     * Keeps the posted notifications of one channel, e.g. "status", "events" or "sos".
     */
    private fun notes(channel: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    /**
     * A missing EXTRA_TEXT turns into the string "null", which matches no expected text.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Wartet auf [ok]; der Hauptthread läuft dabei weiter (Dienst, Standort, Offline-Rückrufe). */
    private fun until(ok: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    private fun awaitNote(channel: String, text: String) = until { notes(channel).any { it.text() == text } }

    /**
     * A GPS Location at the given latitude, with 8 m accuracy and the current time; mock sets
     * Location.isMock.
     */
    private fun fix(lat: Double, mock: Boolean) = Location(GPS_PROVIDER).apply {
        latitude = lat; longitude = 12.507; accuracy = 8f; time = System.currentTimeMillis(); isMock = mock
    }

    /**
     * The order is tap, standIn.hostServices(), then wait for the confirmation text.
     */
    private fun ready() {
        rule.onNodeWithText("Ich bin bereit und die Einweisung gelesen").performScrollTo().performClick()
        standIn.hostServices()
        rule.await("Bereit! Jetzt darf der Bildschirm aus")
    }

    @Test
    fun readyInThePlayerLobbyReportsFixesAtTheGamesIntervalUntilLeave() = asPlayer { admin ->
        admin.send(AdminSetConfig(GameConfig(locationIntervalMs = 7_000)))
        // Waits until the 7 s interval has reached the app before ready, so the service requests
        // updates at that interval.
        until { c.repo.info.value?.config?.locationIntervalMs == 7_000L }
        // No service runs before ready, even though the player has already joined.
        assertFalse(GameService.running.value)
        ready()
        assertTrue(GameService.running.value)
        // Exactly one status notification exists, and it carries FLAG_ONGOING_EVENT.
        assertTrue(notes("status").single().flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The only GPS request uses the game's 7000 ms interval.
        assertEquals(7_000L, shadowOf(lm).getLocationRequests(GPS_PROVIDER).single().intervalMillis)

        // The simulated position is flagged as mock, so the leader's view must show mock = true.
        shadowOf(lm).simulateLocation(fix(51.0131, mock = true))
        until { c.repo.lastLocalFix.value != null }
        val me = c.repo.session.value!!.playerId
        // Waits until the leader's view lists this player's device with a reported position, then
        // takes that device's entry.
        val dev = admin.awaitView { v -> v.admin!!.devices.any { it.playerId == me && it.lastFixAtMs != null } }
            .admin!!.devices.single { it.playerId == me }
        // The battery level 42 from setUp, the mock flag and the 8 m accuracy all reach the
        // leader.
        assertEquals(listOf(42, true, 8f), listOf(dev.batteryPct, dev.mock, dev.accuracyM))

        // Ereignisse kommen als Benachrichtigung, ein SOS aber nur bei der Spielleitung.
        admin.send(Sos(true))
        // The team is created after the SOS; once its notification exists, the player's device has
        // handled both messages.
        admin.send(AdminUpsertTeam(null, "Wölfe", TeamColor.entries.first(), Role.FAENGER))
        awaitNote("events", "Team Wölfe angelegt")
        // The player's device gets nothing on the sos channel, and no event text mentions SOS.
        assertTrue(notes("sos").isEmpty() && notes("events").none { "SOS" in it.text() })

        // "Spiel verlassen" beendet den Dienst und damit die Standortabfrage.
        rule.onNodeWithText("Spiel verlassen").performScrollTo().performClick()
        // Once the services have run, the service has stopped and no GPS request is left.
        standIn.hostServices()
        assertFalse(GameService.running.value)
        assertTrue(shadowOf(lm).getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    @Test
    fun gameScreenStartsTheServiceAndTheAdminGetsSosAndEvents() {
        val g = runBlocking { c.api.createGame(standIn.url, "Burg", "Leitung") }
        // The player joins through the raw api; its token opens an OtherDevice that sends the SOS.
        val p = runBlocking { c.api.join(standIn.url, g.joinCode, "Füchse") }
        OtherDevice(standIn.url, p.token).use { player ->
            runBlocking { c.repo.takeover(standIn.url, g.joinCode, g.adminPin, "Ersatz") }
            rule.await("Spielleitungs-PIN")
            // In the leader's lobby, no service has been started yet.
            assertNull(shadowOf(app).peekNextStartedService())
            c.repo.send(AdminStart)
            // Das Sicherheitsnetz des Spielbildschirms startet den Dienst.
            until { shadowOf(app).peekNextStartedService() != null }
            standIn.hostServices()
            assertTrue(GameService.running.value)
            player.send(Sos(true))
            // The SOS notification names the player by the name given when joining.
            awaitNote("sos", "SOS von Füchse!")
            c.repo.send(AdminPause)
            // The pause sent from the app itself also appears as an event notification.
            awaitNote("events", "Spiel pausiert")
        }
    }

    @Test
    fun runningServiceSavesTheFieldOfflineOnceAndAgainWhenItChanges() = asPlayer { admin ->
        val area = listOf(LatLng(51.012, 12.505), LatLng(51.012, 12.509), LatLng(51.015, 12.507))
        // The hint shows before ready while an area is set, and disappears once the download is
        // done.
        val hint = "Kommt nach \u201eBereit\", sobald das Spielfeld feststeht"
        admin.send(AdminSetArea(area))
        until { c.repo.info.value?.area == area }
        rule.onNodeWithText(hint).assertExists()
        // Before ready, no region is stored.
        assertTrue(regions.isEmpty())
        ready()
        until { c.offlineMaps.progress.value == 1f }
        rule.onNodeWithText(hint).assertDoesNotExist()
        // The stored offlineArea key must equal keyFor(area); OfflineMaps instances share the
        // settings and can compare against it.
        until { runBlocking { c.settings.offlineArea.first() } == c.offlineMaps.keyFor(area) }
        // 500 m Rand um das Feld, nach Süden wie nach Osten.
        val b = regions.single().definition.bounds
        // From the south edge at latitude 51.012 straight south to the region's bound is 500 m,
        // within 5 m; the next line measures east from the edge at 12.509 in the same way.
        assertEquals(500.0, Geo.distanceM(LatLng(51.012, 12.507), LatLng(b.latitudeSouth, 12.507)), 5.0)
        assertEquals(500.0, Geo.distanceM(LatLng(51.0135, 12.509), LatLng(51.0135, b.longitudeEast)), 5.0)

        // Dasselbe Feld noch einmal: fertig ohne neuen Download.
        val again = OfflineMaps(app, c.settings, c.scope)
        again.ensure(area)
        until { again.progress.value != null }
        assertEquals(1f, again.progress.value)
        assertEquals(1, regions.size)
        // Ein geändertes Feld wird neu geladen.
        val changed = area + LatLng(51.013, 12.504)
        admin.send(AdminSetArea(changed))
        until { runBlocking { c.settings.offlineArea.first() } == c.offlineMaps.keyFor(changed) }
        assertEquals(2, regions.size)
    }
}

/** Regeln unter den Hintergrund-Jobs: Schlüssel der Offline-Karte, Akkustand, Versionsabfrage. */
@RunWith(RobolectricTestRunner::class)
class BackgroundRulesTest {
    private val app: BurghuntApp = ApplicationProvider.getApplicationContext()

    @Test
    fun offlineKeyDependsOnCornerOrderAndFiveDecimals() {
        // Keys are rounded to five decimals: shifting by 0.000004° keeps the key (12.504996 rounds
        // to 12.50500), shifting latitude by 0.00001° changes it, and so does rotating the corner
        // list.
        val m = app.container.offlineMaps
        val a = listOf(LatLng(51.012, 12.505), LatLng(51.012, 12.509), LatLng(51.015, 12.507))
        assertEquals(m.keyFor(a), m.keyFor(a.map { LatLng(it.lat + 0.000004, it.lon - 0.000004) }))
        assertNotEquals(m.keyFor(a), m.keyFor(a.map { LatLng(it.lat + 0.00001, it.lon) }))
        assertNotEquals(m.keyFor(a), m.keyFor(a.drop(1) + a.first()))
    }

    @Test
    fun batteryPctIsNullOutsideZeroToHundred() {
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        // Raw values below 0 or above 100 give null; 0 and 100 are kept as they are.
        for ((raw, pct) in listOf(Int.MIN_VALUE to null, -1 to null, 0 to 0, 100 to 100, 101 to null)) {
            bm.setIntProperty(BATTERY_PROPERTY_CAPACITY, raw)
            assertEquals(pct, LocationSource.batteryPct(app))
        }
    }

    @Test
    fun versionReturnsTheServersVersionInfo() = StandInServer().use { s ->
        s.start()
        val v = runBlocking { app.container.api.version(s.url) }
        // The reply matches both protocol constants the server declares.
        assertEquals(VersionInfo(StandInServer.PROTOCOL_VERSION, StandInServer.MIN_PROTOCOL_VERSION), v)
    }
}
