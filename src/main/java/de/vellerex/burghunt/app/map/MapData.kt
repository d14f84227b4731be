package de.vellerex.burghunt.app.map

import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.protocol.JokerBoxDto
import de.vellerex.burghunt.shared.protocol.MarkerDto

/**
 * Aktueller Inhalt der Karte: Fläche, Basis, Marker, Joker-Box und ein
 * optionales gezeichnetes Polygon.
 */
data class MapData(
    val area: List<LatLng> = emptyList(),
    val homebase: Homebase? = null,
    val markers: List<MarkerDto> = emptyList(),
    val jokerBox: JokerBoxDto? = null,
    val drawing: List<LatLng>? = null,
    val selfVisible: Boolean = false,
    val serverNow: Long = System.currentTimeMillis(),
)
