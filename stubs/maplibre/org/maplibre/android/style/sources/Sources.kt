// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    private var data: String? = null

    /** The GeoJSON last handed to setGeoJson (toJson() of it), or null if never set. */
    val json: String? get() = data

    fun setGeoJson(feature: Feature) { data = feature.toJson() }

    fun setGeoJson(featureCollection: FeatureCollection) { data = featureCollection.toJson() }
}
