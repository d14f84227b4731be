// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** An empty FrameLayout. Live views (constructed, not yet onDestroy'd) are listed in [instances]. */
class MapView(context: Context) : FrameLayout(context) {
    /** The one map this view hands to getMapAsync. */
    val map = MapLibreMap()

    /** The lifecycle calls so far, in order: "create", "start", "resume", ... "destroy". */
    val lifecycleCalls = ArrayList<String>()

    init { instances += this }

    fun onCreate(savedInstanceState: Bundle?) { lifecycleCalls += "create" }
    fun onStart() { lifecycleCalls += "start" }
    fun onResume() { lifecycleCalls += "resume" }
    fun onPause() { lifecycleCalls += "pause" }
    fun onStop() { lifecycleCalls += "stop" }
    fun onDestroy() { lifecycleCalls += "destroy"; instances -= this }

    /** Calls back at once, on the caller's thread. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    companion object {
        /** Live map views, oldest first; tests may clear it. */
        @JvmStatic val instances = ArrayList<MapView>()
    }
}

class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
}

class MapLibreMap internal constructor() {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }

    val uiSettings = UiSettings()
    private val clicks = ArrayList<OnMapClickListener>()
    private val longClicks = ArrayList<OnMapLongClickListener>()

    /** Style from the last setStyle call. */
    var style: Style? = null
        private set

    /** Last update given to moveCamera or animateCamera, and whether it was animated. */
    var camera: CameraUpdate? = null
        private set
    var cameraAnimated = false
        private set

    fun addOnMapClickListener(listener: OnMapClickListener) { clicks += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClicks += listener }

    /** Test hook: offers [point] to the click listeners in order; true once one consumes it. */
    fun click(point: LatLng) = clicks.toList().any { it.onMapClick(point) }
    fun longClick(point: LatLng) = longClicks.toList().any { it.onMapLongClick(point) }

    /** Loads nothing; makes a fresh empty Style and calls back at once. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder.uri)
        style = s
        callback.onStyleLoaded(s)
    }

    fun moveCamera(update: CameraUpdate) { camera = update; cameraAnimated = false }
    fun animateCamera(update: CameraUpdate) { camera = update; cameraAnimated = true }
}

class Style internal constructor(val uri: String?) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerList = ArrayList<Layer>()

    /** Sources by id, and layers bottom to top, as added. */
    val sources: Map<String, Source> get() = sourceMap
    val layers: List<Layer> get() = layerList

    /** Like the SDK, an id may be added only once. */
    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "source ${source.id} already added" }
        sourceMap[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layerList.none { it.id == layer.id }) { "layer ${layer.id} already added" }
        layerList += layer
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as T?
}
