/*
 * Downloads MapLibre offline tiles around a game-area polygon and reports progress through a
 * StateFlow. ensure reads the stored area key from Settings on the given scope, then starts
 * download on the main dispatcher. download pads the bounds, creates an offline region and watches
 * its status. Only a completed download saves the key, so later calls for the same area just set
 * progress to 1.
 */
package de.vellerex.burghunt.app.map

import android.content.Context
import android.util.Log
import de.vellerex.burghunt.app.data.Settings
import de.vellerex.burghunt.shared.model.LatLng
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.android.geometry.LatLng as MapLibreLatLng

/**
 * Offline-Kartenausschnitt für die aktuelle Spielfläche: Die Umgebung der
 * Fläche wird heruntergeladen, damit die Karte auch ohne Internet hält.
 * Heruntergeladen wird nur einmal pro Fläche (der Schlüssel wird in den
 * Einstellungen gemerkt).
 */
class OfflineMaps(
    private val context: Context,
    private val settings: Settings,
    private val scope: CoroutineScope,
) {
    /**
     * Null while idle or after region creation fails; otherwise a fraction from 0 to 1.
     */
    private val _progress = MutableStateFlow<Float?>(null)

    /** Download-Fortschritt (0..1) oder null, wenn kein Download läuft. */
    val progress: StateFlow<Float?> = _progress

    /** Lädt den Kartenausschnitt der Fläche, sofern er nicht schon drauf ist. */
    fun ensure(area: List<LatLng>) {
        // Fewer than three points is not an area, so nothing is checked or downloaded.
        if (area.size < 3) return
        scope.launch {
            val key = keyFor(area)
            // A match means this exact area was already fully downloaded; any other stored key
            // triggers a new download.
            if (settings.offlineArea.first() == key) {
                _progress.value = 1f
                return@launch
            }
            // Download auf dem Hauptthread starten
            launch(Dispatchers.Main) { download(area, key) }
        }
    }

    /**
     * Rounds each vertex to five decimals and hashes the joined string, so the same points in a
     * different order or starting vertex give a different key.
     */
    fun keyFor(area: List<LatLng>) =
        area.joinToString(";") { "%.5f,%.5f".format(it.lat, it.lon) }.hashCode().toString()

    private fun download(area: List<LatLng>, key: String) {
        // Puffer von 500 m rund um die Fläche
        val margin = 500.0
        // Uses the mean latitude to shrink longitude degrees; at 60° cos is 0.5, so dLon is 500 /
        // 55,660 ≈ 0.0090° versus dLat ≈ 0.0045°.
        val cosLat = cos(Math.toRadians(area.sumOf { it.lat } / area.size))
        val dLat = margin / 110_574.0
        val dLon = margin / (111_320.0 * cosLat)
        val bounds = LatLngBounds.Builder()
            .include(MapLibreLatLng(area.minOf { it.lat } - dLat, area.minOf { it.lon } - dLon))
            .include(MapLibreLatLng(area.maxOf { it.lat } + dLat, area.maxOf { it.lon } + dLon))
            .build()

        // Tiles are fetched for zoom levels 12 to 16 at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(
            STYLE_URL, bounds, 12.0, 16.0, context.resources.displayMetrics.density,
        )
        _progress.value = 0f
        val manager = OfflineManager.getInstance(context)
        manager.createOfflineRegion(
            definition, key.toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            // Skips the division while the total is still zero.
                            if (status.requiredResourceCount > 0) {
                                _progress.value =
                                    (status.completedResourceCount.toFloat() / status.requiredResourceCount)
                                        .coerceIn(0f, 1f)
                            }
                            // Stops the region and stores the key only after completion, so an
                            // unfinished download is retried on the next ensure.
                            if (status.isComplete) {
                                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                _progress.value = 1f
                                scope.launch { settings.setOfflineArea(key) }
                            }
                        }

                        // Only logs, leaving progress at its last value.
                        override fun onError(error: OfflineRegionError) {
                            Log.w("Burghunt", "Offline-Karte: ${error.reason} ${error.message}")
                        }

                        // Shows progress as done but does not store the key, so the area is
                        // requested again next time.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            Log.w("Burghunt", "Offline-Karte: Kachel-Limit $limit erreicht")
                            _progress.value = 1f
                        }
                    })
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    Log.w("Burghunt", "Offline-Karte: $error")
                    // Resets to idle because no region exists to report on.
                    _progress.value = null
                }
            },
        )
    }

    /**
     * km2(1,234,567) gives "1,23 km²" with a comma as decimal separator, and meters(12.6) gives
     * "13 m".
     */
    companion object {
        /** Formatiert Quadratmeter als km² (2 Nachkommastellen). */
        fun km2(m2: Double) = "%.2f".format(m2 / 1_000_000).replace('.', ',') + " km²"

        /** Formatiert Meter ganzzahlig. */
        fun meters(m: Double) = "${m.roundToInt()} m"
    }
}
