/*
 * Serializable client message with a team's name, color and role, plus an optional teamId that
 * defaults to null.
 */
package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as a ClientMessage, this SerialName is the written type tag.
 */
@Serializable @SerialName("admin.upsertTeam")
data class AdminUpsertTeam(
    val teamId: String? = null,
    val name: String,
    val color: TeamColor,
    val role: Role,
) : ClientMessage
