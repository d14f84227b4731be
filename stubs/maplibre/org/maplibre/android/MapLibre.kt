// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android

import android.content.Context

/** Singleton that only remembers the context it was last initialised with. */
class MapLibre private constructor(context: Context) {
    var context: Context = context
        private set

    companion object {
        private var instance: MapLibre? = null

        /** Returns the singleton; a later call (e.g. a new Robolectric Application) replaces the kept context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance?.also { it.context = context } ?: MapLibre(context).also { instance = it }
    }
}
