package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

/**
 * Ein Positions-Fix eines GPS-Geraets.
 * @param deviceTimeMs Geraetezeit in ms.
 * @param isMock true, wenn das Geraet eine Mock-Location meldet.
 */
@Serializable
data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val deviceTimeMs: Long,
    val batteryPct: Int? = null,
    val isMock: Boolean = false,
) {
    /**
     * Getter without a backing field, so it is rebuilt on each access and never serialized.
     */
    val position: LatLng get() = LatLng(lat, lon)
}
