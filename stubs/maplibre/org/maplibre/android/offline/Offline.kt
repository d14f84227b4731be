// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

private fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
)

/** Web Mercator (slippy-map) tiles covering the bounds, summed over zooms floor(minZoom)..ceil(maxZoom). */
internal fun OfflineTilePyramidRegionDefinition.tileCount(): Long {
    var total = 0L
    for (z in floor(minZoom).toInt()..ceil(maxZoom).toInt()) {
        val n = 1 shl z
        fun x(lon: Double) = floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
        fun y(lat: Double): Int {
            val r = Math.toRadians(lat.coerceIn(-85.0511287798, 85.0511287798))
            return floor((1.0 - asinh(tan(r)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
        }
        total += (x(bounds.longitudeEast) - x(bounds.longitudeWest) + 1).toLong() *
            (y(bounds.latitudeSouth) - y(bounds.latitudeNorth) + 1)
    }
    return total
}

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val requiredResourceCount: Long,
    val isComplete: Boolean,
)

class OfflineRegionError(val reason: String, val message: String)

class OfflineRegion internal constructor(
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    private var state = STATE_INACTIVE
    private var currentObserver: OfflineRegionObserver? = null
    private var lastStatus: OfflineRegionStatus? = null

    val downloadState: Int get() = state
    val observer: OfflineRegionObserver? get() = currentObserver

    /** Last status reported to the observer, or null before the first report. */
    val status: OfflineRegionStatus? get() = lastStatus

    fun setObserver(observer: OfflineRegionObserver?) { currentObserver = observer }

    /**
     * Going active posts two reports to the main looper: 0 of N tiles, then N of N (complete).
     * A report is dropped if the region is no longer active when it runs.
     */
    fun setDownloadState(state: Int) {
        val start = state == STATE_ACTIVE && this.state != STATE_ACTIVE
        this.state = state
        if (!start) return
        val n = definition.tileCount()
        onMain { report(0, n, false) }
        onMain { report(n, n, true) }
    }

    private fun report(done: Long, required: Long, complete: Boolean) {
        if (state != STATE_ACTIVE) return
        val s = OfflineRegionStatus(state, done, required, complete)
        lastStatus = s
        currentObserver?.onStatusChanged(s)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineManager private constructor() {
    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    /** Every region created, oldest first; tests may clear it. */
    val regions = ArrayList<OfflineRegion>()

    /** Creates the region now; onCreate is posted to the main looper. */
    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val region = OfflineRegion(definition, metadata)
        regions += region
        onMain { callback.onCreate(region) }
    }

    companion object {
        private val instance by lazy { OfflineManager() }

        @JvmStatic
        fun getInstance(context: Context): OfflineManager = instance
    }
}
