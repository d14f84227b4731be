package de.vellerex.burghunt.shared.geo

import de.vellerex.burghunt.shared.model.LatLng
import kotlin.math.abs
import kotlin.math.cos

/** Spielfeld: geschlossener Ring aus [points] (der letzte Punkt wird mit dem ersten verbunden). */
data class Polygon(val points: List<LatLng>) {

    /** Ray casting in lat/lon; auf Spielfeldgröße ist die Krümmung egal. */
    fun contains(p: LatLng): Boolean {
        if (points.size < 3) return false
        var inside = false
        var j = points.lastIndex
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            if ((a.lat > p.lat) != (b.lat > p.lat) &&
                p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon
            ) inside = !inside
            j = i
        }
        return inside
    }

    /** Probleme des Polygons, leer = brauchbar. */
    fun validate(): List<String> {
        if (points.size < 3) return listOf("mindestens 3 Ecken nötig")
        val errors = mutableListOf<String>()
        val n = points.size
        // Nur nicht benachbarte Kanten können sich kreuzen.
        crossing@ for (i in 0 until n) for (j in i + 2 until n) {
            if (i == 0 && j == n - 1) continue
            if (intersects(points[i], points[(i + 1) % n], points[j], points[(j + 1) % n])) {
                errors += "Kanten kreuzen sich"
                break@crossing
            }
        }
        if (errors.isEmpty() && areaM2() < 1.0) errors += "Fläche ist leer"
        return errors
    }

    /** Fläche in m² (Gaußsche Trapezformel in einer lokalen Ebene um den ersten Punkt). */
    fun areaM2(): Double {
        if (points.size < 3) return 0.0
        val o = points[0]
        val mPerDegLat = Math.toRadians(1.0) * Geo.EARTH_RADIUS_M
        val mPerDegLon = mPerDegLat * cos(Math.toRadians(o.lat))
        val xy = points.map { (it.lon - o.lon) * mPerDegLon to (it.lat - o.lat) * mPerDegLat }
        var sum = 0.0
        for (i in xy.indices) {
            val (x1, y1) = xy[i]
            val (x2, y2) = xy[(i + 1) % xy.size]
            sum += x1 * y2 - x2 * y1
        }
        return abs(sum) / 2
    }

    private fun intersects(a: LatLng, b: LatLng, c: LatLng, d: LatLng): Boolean {
        fun side(p: LatLng, q: LatLng, r: LatLng) =
            (q.lon - p.lon) * (r.lat - p.lat) - (q.lat - p.lat) * (r.lon - p.lon)
        val d1 = side(c, d, a)
        val d2 = side(c, d, b)
        val d3 = side(a, b, c)
        val d4 = side(a, b, d)
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0)) && d1 != 0.0 && d2 != 0.0 && d3 != 0.0 && d4 != 0.0
    }
}
