/*
 * Serializable box record with an id, latitude/longitude coordinates and an expiry given in
 * milliseconds.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class JokerBoxDto(
    val boxId: String,
    val lat: Double,
    val lon: Double,
    val expiresInMs: Long,
)
