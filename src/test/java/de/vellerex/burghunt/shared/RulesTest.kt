/*
 * Pure JVM tests of shared rules that the lobby relies on. GameConfig.validate must keep its
 * bounds inclusive and list every violation in a fixed order. Polygon must handle containment,
 * validation and area. Checks must decide whether ready is allowed. No Android runner is involved.
 */
package de.vellerex.burghunt.shared

import de.vellerex.burghunt.app.ui.CheckItem
import de.vellerex.burghunt.app.ui.Checks
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.LatLng
import org.junit.Assert.*
import org.junit.Test

/** Die Regeln unter der Lobby: Spielregeln, Spielfeld, Bereitschaft. */
class RulesTest {
    @Test
    fun configBoundsAreInclusiveAndEveryViolationIsListed() {
        assertEquals(listOf<String>(), GameConfig().validate())
        // Every field sits exactly on a limit, e.g. pingJitterMs 4 999 just below half of 10 000,
        // and no message results.
        val edge = GameConfig(
            huntMs = 60_000, headStartMs = 900_000, pingIntervalMs = 10_000, pingJitterMs = 4_999, outOfBoundsLimitM = 1000.0,
            catchRadiusM = 20.0, fakeMinM = 50.0, fakeMaxM = 500.0, showdownLastMs = 900_000, jokersPerTeam = mapOf(Joker.RADAR to 3),
        )
        assertEquals(listOf<String>(), edge.validate())
        // Ten fields give eight messages. pingIntervalMs 60 000 is allowed alone, but pingJitterMs
        // 30 000 is not below half of it. fakeMinM 300 above fakeMaxM 200 yields the jammer-offset
        // message.
        val bad = GameConfig(
            huntMs = 59_999, headStartMs = 900_001, pingIntervalMs = 60_000, pingJitterMs = 30_000, outOfBoundsLimitM = 1000.5,
            catchRadiusM = 19.9, fakeMinM = 300.0, fakeMaxM = 200.0, showdownLastMs = -1, jokersPerTeam = mapOf(Joker.RADAR to 4),
        )
        // The list is compared as a whole, so the order of the messages is part of the rule.
        assertEquals(
            listOf(
                "Dauer der Jagd muss zwischen 60 s und 10800 s liegen", "Vorsprung muss zwischen 0 s und 900 s liegen",
                "Raus-Abstand muss zwischen 50 und 1000 m liegen", "Fang-Radius muss zwischen 20 und 100 m liegen",
                "Störsender-Versatz muss zwischen 50 und 500 m liegen",
                "Die Ping-Verschiebung muss kleiner als das halbe Intervall sein",
                "Showdown muss zwischen 0 und 15 Minuten liegen", "Pro Joker sind 0 bis 3 erlaubt",
            ),
            bad.validate(),
        )
    }

    @Test
    fun polygonContainsValidatesAndMeasures() {
        // Corners of a 0.02° square, counter-clockwise from the south-west; d is the north-west
        // corner.
        val (a, b, c, d) = listOf(LatLng(51.0, 12.0), LatLng(51.0, 12.02), LatLng(51.02, 12.02), LatLng(51.02, 12.0))
        // Ein L aus drei Feldern zu 0,01°; die Kerbe oben rechts liegt draußen.
        val l = Polygon(listOf(a, b, LatLng(51.01, 12.02), LatLng(51.01, 12.01), LatLng(51.02, 12.01), d))
        // Points in the south-east cell and in the north-west cell are inside.
        assertTrue(l.contains(LatLng(51.005, 12.015)) && l.contains(LatLng(51.015, 12.005)))
        // The notch, a point south of the bottom edge and a point east of the right edge are all
        // outside.
        assertFalse(l.contains(LatLng(51.015, 12.015)) || l.contains(LatLng(50.995, 12.005)) || l.contains(LatLng(51.005, 12.025)))
        assertEquals(listOf<String>(), l.validate())
        // The area of one cell: its north–south side times its east–west side at latitude 51.01.
        val cell = Geo.distanceM(a, LatLng(51.01, 12.0)) * Geo.distanceM(LatLng(51.01, 12.0), LatLng(51.01, 12.01))
        // Three cells, within 1 % of one cell.
        assertEquals(3 * cell, l.areaM2(), cell * 0.01)
        // Andersherum umlaufen ändert nichts.
        assertEquals(l.areaM2(), Polygon(l.points.take(1) + l.points.drop(1).reversed()).areaM2(), 1e-6)

        // Two corners are too few.
        assertEquals(listOf("mindestens 3 Ecken nötig"), Polygon(listOf(a, c)).validate())
        // In the order a, b, d, c, the edges b–d and c–a cross.
        assertEquals(listOf("Kanten kreuzen sich"), Polygon(listOf(a, b, d, c)).validate())
        // Three corners all on latitude 51.0 enclose no area.
        assertEquals(listOf("Fläche ist leer"), Polygon(listOf(a, b, LatLng(51.0, 12.01))).validate())
    }

    @Test
    fun readyNeedsEveryRequiredItemButNoOptionalOne() {
        // Builds Checks from (ok, required) pairs, all labelled "x".
        fun checks(vararg okRequired: Pair<Boolean, Boolean>) = Checks(okRequired.map { (ok, req) -> CheckItem("x", ok, req) })
        // No items at all still allow ready.
        assertTrue(checks().readyAllowed)
        // An optional item that is not ok does not block ready.
        assertTrue(checks(true to true, false to false).readyAllowed)
        // One required item that is not ok blocks ready.
        assertFalse(checks(true to true, false to true, true to false).readyAllowed)
    }
}
