/*
 * Serializable snapshot that bundles device statuses, disputes and plain-string SOS entries into
 * one object.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdminViewDto(
    val devices: List<DeviceStatusDto>,
    val disputes: List<DisputeDto>,
    val sos: List<String>,
)
