/*
 * Serializable description of one team (identity, color, role, status and optional assigned
 * device) exchanged through the shared protocol.
 */
package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.model.TeamStatus

import kotlinx.serialization.Serializable

/**
 * A payload that omits infected decodes with infected set to false.
 */
@Serializable
data class TeamInfo(
    val teamId: String,
    val name: String,
    val color: TeamColor,
    val role: Role,
    val status: TeamStatus,
    val teamDevice: String?,
    val infected: Boolean = false,
)
