// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** Either target + zoom (newLatLngZoom) or bounds + padding (newLatLngBounds). */
class CameraUpdate internal constructor(
    val target: LatLng?,
    val zoom: Double?,
    val bounds: LatLngBounds?,
    val padding: Int,
) {
    override fun toString() = "CameraUpdate(target=$target, zoom=$zoom, bounds=$bounds, padding=$padding)"
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(latLng, zoom, null, 0)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(null, null, bounds, padding)
}
