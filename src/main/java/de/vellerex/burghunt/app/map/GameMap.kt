/*
 * Shows a MapLibre map inside Compose and draws game state on it as GeoJSON sources. GameMap
 * creates one MapView, forwards lifecycle events to it and loads the style once. When the style
 * has loaded, setupLayers adds empty sources and layers, and only then are the style and map put
 * into state. The effects that call updateSources, fitCamera and the recenter animation wait for
 * that state to be non-null. updateSources turns MapData into features whose properties drive the
 * marker layers, using hex and ageText to format colours and ages.
 */
package de.vellerex.burghunt.app.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Gnandstein
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.protocol.MarkerKind

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleOpacity
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.textAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.textAnchor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textFont
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.PropertyFactory.textIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.textOffset
import org.maplibre.android.style.layers.PropertyFactory.textOptional
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * The base vector style loaded once in setStyle; the game sources and layers from setupLayers are
 * added on top of it.
 */
const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Spielkarte auf einem MapLibre-Vektorstil (OpenFreeMap). Feld, Homebase,
 * Zeichnung, Joker-Box und Marker kommen als eigene GeoJSON-Quellen dazu.
 */
@Composable
fun GameMap(
    data: MapData,
    modifier: Modifier = Modifier,
    fitKey: Any? = null,
    onTap: ((LatLng) -> Unit)? = null,
    onLongTap: ((LatLng) -> Unit)? = null,
    recenter: Int = 0,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered so that recomposition keeps the same view; onCreate runs once here with no saved
    // state, before the lifecycle observer starts it.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleRef = remember { mutableStateOf<Style?>(null) }
    // The map listeners and the style callback are registered only once, so they read these
    // updated states to get the newest callbacks and data instead of those from the first
    // composition.
    val tap by rememberUpdatedState(onTap)
    val longTap by rememberUpdatedState(onLongTap)
    val latest by rememberUpdatedState(data)

    // Android-Lifecycle an die MapView weiterreichen.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        // Adding the observer replays ON_START/ON_RESUME up to the current state, so a map composed
        // while the screen is already started or resumed gets each call once; later changes too.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Tear down in reverse order of start-up. After onDestroy, this remembered MapView
            // must not be used again.
            // What the observer already paused or stopped (screen left first) is not so again.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Karte + Stil + Layer einmalig aufbauen.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { map ->
            map.uiSettings.isRotateGesturesEnabled = false
            map.uiSettings.isTiltGesturesEnabled = false
            map.uiSettings.isCompassEnabled = true
            // The click counts as consumed only when a handler is set; with a null onTap the
            // listener returns false.
            map.addOnMapClickListener { pos ->
                tap?.let { it(LatLng(pos.latitude, pos.longitude)); true } ?: false
            }
            map.addOnMapLongClickListener { pos ->
                longTap?.let { it(LatLng(pos.latitude, pos.longitude)); true } ?: false
            }
            // Layers must exist before styleRef is set, because updateSources looks its sources up
            // by id and skips any it cannot find. Setting mapRef also starts the fitKey effect, so
            // an animated fit follows this immediate move.
            map.setStyle(Style.Builder().fromUri(STYLE_URL)) { style ->
                setupLayers(style)
                styleRef.value = style
                mapRef.value = map
                fitCamera(map, latest, animate = false)
            }
        }
    }

    // There is no update block: data reaches the map only through the effects below.
    AndroidView(factory = { mapView }, modifier = modifier)

    // Daten -> Quellen.
    val style = styleRef.value
    // Restarts when the style first arrives and whenever data changes; nothing is written before
    // the style has loaded.
    LaunchedEffect(style, data) {
        style?.let { updateSources(it, data) }
    }

    // Auto-Zoom nur bei neuem fitKey.
    val map = mapRef.value
    // Reads latest rather than data, so changed data alone does not move the camera; only a new
    // fitKey or the map appearing does.
    LaunchedEffect(map, fitKey) {
        map?.let { fitCamera(it, latest, animate = true) }
    }

    // Manuell: unaufdringlich zum eigenen Standort zentrieren.
    LaunchedEffect(map, recenter) {
        // recenter acts as a request counter. 0 means no request, and each new value restarts the
        // effect. Without a SELF marker nothing moves.
        if (recenter > 0) {
            map?.let { m ->
                latest.markers.firstOrNull { it.kind == MarkerKind.SELF }?.let {
                    m.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            org.maplibre.android.geometry.LatLng(it.lat, it.lon), 16.5,
                        ),
                    )
                }
            }
        }
    }
}

private fun fitCamera(map: MapLibreMap, data: MapData, animate: Boolean) {
    // The area wins; the drawing is used only when the area is empty. An empty area with a
    // one-point drawing gives size 1.
    val positions = data.area.ifEmpty { data.drawing ?: emptyList() }
    // With fewer than two points there is no box to fit. The camera centres on the SELF marker, or
    // on the castle if there is none, at zoom 15.5. Otherwise it fits the bounds with 80 px of
    // padding.
    val update = if (positions.size < 2) {
        val self = data.markers.firstOrNull { it.kind == MarkerKind.SELF }
        val target = self?.let { org.maplibre.android.geometry.LatLng(it.lat, it.lon) }
            ?: org.maplibre.android.geometry.LatLng(Gnandstein.castle.lat, Gnandstein.castle.lon)
        CameraUpdateFactory.newLatLngZoom(target, 15.5)
    } else {
        val b = LatLngBounds.Builder()
        positions.forEach { b.include(org.maplibre.android.geometry.LatLng(it.lat, it.lon)) }
        CameraUpdateFactory.newLatLngBounds(b.build(), 80)
    }
    if (animate) map.animateCamera(update) else map.moveCamera(update)
}

/**
 * Runs once per loaded style. Layers are drawn in the order they are added, later ones on top:
 * mask, field, home, drawing, box, marker circles, labels.
 */
private fun setupLayers(s: Style) {
    // Each source starts empty, and updateSources fills it by these ids.
    for (id in listOf("mask", "field", "home", "draw", "markers", "box")) {
        s.addSource(GeoJsonSource(id))
    }
    // Abdunklung ausserhalb des Felds + Feldgrenze.
    s.addLayer(FillLayer("mask-fill", "mask")
        .withProperties(fillColor("#000000"), fillOpacity(0.35f)))
    s.addLayer(LineLayer("field-line", "field")
        .withProperties(lineColor("#2E6B3A"), lineWidth(4f)))
    // Homebase (grob).
    s.addLayer(FillLayer("home-fill", "home")
        .withProperties(fillColor("#2E6B3A"), fillOpacity(0.18f)))
    s.addLayer(LineLayer("home-line", "home")
        .withProperties(lineColor("#2E6B3A"), lineWidth(2f)))
    // Offline-Zeichnung: gestrichelte Linie + Punkte.
    s.addLayer(LineLayer("draw-line", "draw")
        .withProperties(lineColor("#FB8C00"), lineWidth(3f),
            PropertyFactory.lineDasharray(arrayOf(2f, 1.5f))))
    s.addLayer(CircleLayer("draw-points", "draw")
        .withProperties(circleColor("#FB8C00"), circleRadius(7f),
            circleStrokeColor("#FFFFFF"), circleStrokeWidth(2f)))
    // Joker-Box als auffaelliger Punkt.
    s.addLayer(CircleLayer("box-circle", "box")
        .withProperties(circleColor("#FFC107"), circleRadius(12f),
            circleStrokeColor("#5D4037"), circleStrokeWidth(3f)))
    // Marker-Kreise aus den Feature-Properties; Label darunter.
    s.addLayer(CircleLayer("marker-circle", "markers")
        .withProperties(
            circleColor(Expression.get("color")),
            circleRadius(Expression.get("radius")),
            circleOpacity(Expression.get("opacity")),
            circleStrokeColor(Expression.get("stroke")),
            circleStrokeWidth(2.5f),
        ))
    // With overlap and ignore-placement off, labels that would collide are left out. The circles
    // are in their own layer and still show.
    s.addLayer(SymbolLayer("marker-label", "markers")
        .withProperties(
            textField(Expression.get("label")),
            textSize(13f),
            textOffset(arrayOf(0f, 1.5f)),
            textAnchor("top"),
            textFont(arrayOf("Noto Sans Regular")),
            textColor("#1D2B1F"),
            textHaloColor("#FFFFFF"),
            textHaloWidth(1.6f),
            textAllowOverlap(false),
            textIgnorePlacement(false),
            textOptional(true),
        ))
}

/**
 * Closes the ring by appending the first point and swaps to lon/lat order for GeoJSON. points must
 * be non-empty; every caller here passes at least two points.
 */
private fun ring(points: List<LatLng>): List<Point> =
    (points + points.first()).map { Point.fromLngLat(it.lon, it.lat) }

/**
 * Gives 48 points from Geo.destination at bearings 0, 7.5, … 352.5 degrees, with the radius in
 * metres.
 */
private fun circle(center: LatLng, radiusM: Double): List<LatLng> =
    (0 until 48).map { i -> Geo.destination(center, i * (360.0 / 48), radiusM) }

private fun updateSources(s: Style, d: MapData) {
    fun src(id: String) = s.getSourceAs<GeoJsonSource>(id)

    // Feld + Maske.
    if (d.area.size >= 3) {
        // The world rectangle is the outer ring and the field is the second ring, a hole. The fill
        // therefore darkens everything except the field.
        val world = listOf(
            LatLng(-85.0, -180.0), LatLng(-85.0, 180.0),
            LatLng(85.0, 180.0), LatLng(85.0, -180.0),
        )
        src("mask")?.setGeoJson(
            Feature.fromGeometry(
                Polygon.fromLngLats(listOf(ring(world), ring(d.area)))))
        src("field")?.setGeoJson(
            Feature.fromGeometry(
                LineString.fromLngLats(ring(d.area))))
    } else {
        // Fewer than three points make no area, so both sources are cleared and no old field stays
        // on screen.
        src("mask")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        src("field")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
    }
    // Homebase.
    src("home")?.setGeoJson(FeatureCollection.fromFeatures(
        listOfNotNull(d.homebase?.let {
            Feature.fromGeometry(Polygon.fromLngLats(
                listOf(ring(circle(it.center, it.radiusM)))))
        })))
    // Zeichnung (offline).
    val pts = d.drawing
    // Each drawn point becomes a Point feature. With two or more points a closed LineString is
    // added; for two points, ring makes it run there and back.
    src("draw")?.setGeoJson(if (pts.isNullOrEmpty()) FeatureCollection.fromFeatures(emptyList())
    else FeatureCollection.fromFeatures(
        pts.map { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) } +
            (if (pts.size >= 2) listOf(Feature.fromGeometry(LineString.fromLngLats(ring(pts))))
            else emptyList())))
    // Joker-Box als auffaelliger Punkt.
    src("box")?.setGeoJson(FeatureCollection.fromFeatures(
        listOfNotNull(d.jokerBox?.let {
            Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat))
        })))
    // Sorting by a Boolean puts false first, so SELF markers come last. The stable sort keeps the
    // order of the other markers.
    val markers = d.markers.sortedBy { it.kind == MarkerKind.SELF } // eigene oben
    val features = markers.map { m ->
        val (color, radius, opacity, label) = when (m.kind) {
            MarkerKind.SELF -> Quad(
                if (d.selfVisible) "#D32F2F" else "#1565C0",
                if (d.selfVisible) 12.0 else 10.0, 1.0, "")
            MarkerKind.LIVE -> Quad(
                m.color?.let { hex(it.argb) } ?: "#455A64", 8.0,
                if (m.stale) 0.45 else 1.0, m.label)
            MarkerKind.LAST_SEEN -> Quad(
                m.color?.let { hex(it.argb) } ?: "#455A64", 9.0,
                if (m.stale) 0.4 else 0.7, "${m.label} · ${ageText(d.serverNow - m.observedAtMs)}")
            MarkerKind.GHOST -> Quad(
                "#9E9E9E", 11.0, 0.45,
                (if (m.fake) "Falscher Ping · " else "Fänger-Sicht · ") +
                    ageText(d.serverNow - m.observedAtMs))
        }
        // These property names must match the Expression.get keys in setupLayers. radius and
        // opacity are numbers, the rest strings.
        Feature.fromGeometry(Point.fromLngLat(m.lon, m.lat)).apply {
            addStringProperty("color", color)
            addNumberProperty("radius", radius)
            addNumberProperty("opacity", opacity)
            addStringProperty("stroke", if (m.kind == MarkerKind.GHOST) "#616161" else "#FFFFFF")
            addStringProperty("label", label)
        }
    }
    src("markers")?.setGeoJson(FeatureCollection.fromFeatures(features))
}

/**
 * Exists only so the when branches can return four values for destructuring.
 */
private data class Quad(val color: String, val radius: Double, val opacity: Double, val label: String)

/**
 * Masks off the alpha byte and keeps the RGB value: 0xFF2E6B3A gives "#2E6B3A".
 */
fun hex(argb: Long): String =
    "#%06X".format(argb and 0xFFFFFF)

fun ageText(ms: Long): String {
    /**
     * A negative age is clamped to 0. 42000 ms gives "vor 42 s" and 125000 ms gives "vor 2:05".
     * Minutes are not wrapped into hours, so 3725 s gives "vor 62:05".
     */
    val sec = (ms / 1000).coerceAtLeast(0)
    return if (sec < 60) "vor $sec s" else "vor ${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
}
