package de.vellerex.burghunt.shared.geo

import de.vellerex.burghunt.shared.model.LatLng
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Kugelrechnung auf der Erde (Haversine), genau genug für ein Spielfeld von ein paar km. */
object Geo {
    const val EARTH_RADIUS_M = 6_371_000.0

    fun distanceM(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceAtMost(1.0)))
    }

    /** Punkt in [distanceM] Metern Entfernung von [from] in Richtung [bearingDeg] (0 = Nord, 90 = Ost). */
    fun destination(from: LatLng, bearingDeg: Double, distanceM: Double): LatLng {
        val d = distanceM / EARTH_RADIUS_M
        val brg = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(from.lat)
        val lon1 = Math.toRadians(from.lon)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(brg))
        val lon2 = lon1 + atan2(sin(brg) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
        return LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2))
    }
}

/** Burg Gnandstein, der Heimatort des Spiels: Kartenmitte, solange nichts anderes bekannt ist. */
object Gnandstein {
    val castle = LatLng(51.0131, 12.5070)
}
