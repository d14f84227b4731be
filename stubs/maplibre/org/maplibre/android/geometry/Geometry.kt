// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.geometry

class LatLng(val latitude: Double, val longitude: Double) {
    override fun equals(other: Any?) =
        other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()
    override fun toString() = "LatLng($latitude, $longitude)"
}

/** Axis-aligned box; no antimeridian handling. */
class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    override fun toString() = "LatLngBounds(N=$latitudeNorth, E=$longitudeEast, S=$latitudeSouth, W=$longitudeWest)"

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points += latLng }

        /** Like the SDK, needs at least two points. */
        fun build(): LatLngBounds {
            check(points.size >= 2) { "LatLngBounds needs at least 2 points, got ${points.size}" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
