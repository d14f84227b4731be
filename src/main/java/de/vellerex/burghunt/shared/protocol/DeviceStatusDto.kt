/*
 * Holds one player's device state as a serializable value, where only playerId, name, teamId and
 * online must be given and every other field has a default.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields that have defaults may be left out of decoded input, and the
 * defaults then fill them.
 */
@Serializable
public data class DeviceStatusDto(
    val playerId: String,
    val name: String,
    val teamId: String?,
    val online: Boolean,
    val lastFixAtMs: Long? = null,
    val accuracyM: Float? = null,
    val batteryPct: Int? = null,
    val mock: Boolean = false,
    val inField: Boolean? = null,
    val sos: Boolean = false,
)
