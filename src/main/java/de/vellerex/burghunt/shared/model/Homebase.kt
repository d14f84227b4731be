/*
 * Serializable circle: a center point plus a radius defaulting to 25.0.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class Homebase(val center: LatLng, val radiusM: Double = 25.0)
