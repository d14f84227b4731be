/*
 * Pairs a latitude and a longitude as Doubles into one serializable point that compares by value.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LatLng(val lat: Double, val lon: Double)
