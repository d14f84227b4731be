/*
 * Tests the game screen's helpers, and GameScreen itself, without a server. It covers clock and
 * ageText formatting, the two jokers for each role, and the banners GameScreen shows. Those
 * banners come from a PlayerView, the game area and the repository's last own position. The screen
 * is composed with setContent on MainActivity and reads the container's repository, so reportFix
 * alone moves the own position in and out of the area. The view sits in a mutableStateOf that is
 * read inside setContent, so assigning a new copy recomposes the screen.
 */
package de.vellerex.burghunt.app.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import de.vellerex.burghunt.app.MainActivity
import de.vellerex.burghunt.app.await
import de.vellerex.burghunt.app.data.Session
import de.vellerex.burghunt.app.getContainer
import de.vellerex.burghunt.app.map.ageText
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Gnandstein
import de.vellerex.burghunt.shared.model.Fix
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamStatus
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.MarkerDto
import de.vellerex.burghunt.shared.protocol.MarkerKind
import de.vellerex.burghunt.shared.protocol.MeView
import de.vellerex.burghunt.shared.protocol.PlayerView
import de.vellerex.burghunt.shared.protocol.VisibleReason
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Regeln unter dem Spielbildschirm: Zeitformate, Joker je Rolle und was [GameScreen] allein aus
 * `view`, Spielfeld und letztem eigenen Fix zeigt (ohne Server, also offline).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GameRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun clockAndAgeClampNegativeTimesAndCountLongOnesInMinutes() {
        assertEquals("–:––", clock(null))
        // Negative input clamps to zero, and 59 999 ms truncates to 0:59.
        assertEquals("0:00", clock(-61_000))
        assertEquals("0:59", clock(59_999))
        // 4 505 000 ms is 4 505 s, i.e. 75 min 5 s; minutes are not carried into hours.
        assertEquals("75:05", clock(4_505_000))
        // ageText also clamps, shows seconds below 60 000 ms and switches to m:ss from there.
        assertEquals("vor 0 s", ageText(-5_000))
        assertEquals("vor 59 s", ageText(59_999))
        assertEquals("vor 1:00", ageText(60_000))
        assertEquals("vor 75:05", ageText(4_505_000))
    }

    @Test
    fun eachRoleGetsItsOwnTwoJokers() {
        assertEquals(listOf(Joker.STEALTH, Joker.RADAR), Joker.forRole(Role.FAENGER))
        assertEquals(listOf(Joker.STOERSENDER, Joker.SPAEHER), Joker.forRole(Role.GEJAGT))
    }

    @Test
    fun offlineTheLastOwnFixDecidesTheBannerAndTheViewDrivesPingAndRibbon() {
        val c = rule.activity.application.getContainer()
        val castle = Gnandstein.castle
        // Four corners 150 m from the castle at 45°, 135°, 225° and 315° form a square around it.
        val area = listOf(45.0, 135.0, 225.0, 315.0).map { Geo.destination(castle, it, 150.0) }
        val now = System.currentTimeMillis()
        val me = MeView("p", "t", Role.GEJAGT, TeamStatus.AKTIV, false, true, VisibleReason.PING)
        // nextPingInMs 90 000 reads as 1:30, which the prefix "Nächster Ping in 1:" matches.
        val view = mutableStateOf(PlayerView(now, Phase.JAGD, false, round = 1, nextPingInMs = 90_000, me = me, markers = emptyList()))
        val info = GameInfo("g", "Burg", "ABC123", 1, GameConfig(), area, null, emptyList(), emptyList())
        // Session and info stay the same; only view changes during the test.
        rule.runOnUiThread { rule.activity.setContent { GameScreen(c, Session("u", "g", "p", "t", false), info, view.value) } }
        rule.await("Nächster Ping in 1:")
        rule.await("Ihr seid sichtbar! (Ping)")
        // Reports a position at the given bearing and distance from the castle, stamped now.
        fun fix(bearing: Double, m: Double) = Geo.destination(castle, bearing, m).let { c.repo.reportFix(Fix(it.lat, it.lon, 5f, now)) }
        // 400 m south is outside the square, whose edges lie about 106 m from the castle (150 m ×
        // cos 45°).
        fix(180.0, 400.0)
        rule.await("Außerhalb des Spielfelds! Zurück! Ab 250 m seid ihr raus.")
        // 50 m south is back inside, so the out-of-area banner must go away.
        fix(180.0, 50.0)
        rule.waitUntilDoesNotExist(hasText("Außerhalb", substring = true))
        // Ohne Grund vom Server zeigt ein frischer falscher Ping, dass der Störsender gewirkt hat.
        val ghost = MarkerDto("g", MarkerKind.GHOST, castle.lat, castle.lon, now, label = "", fake = true)
        view.value = view.value.copy(me = me.copy(visibleReason = null), markers = listOf(ghost))
        rule.await("Störsender hat gewirkt")
    }
}
