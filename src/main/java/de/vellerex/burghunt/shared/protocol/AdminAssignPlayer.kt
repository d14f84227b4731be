package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Organizer: attach a registered player phone to a team.
 *
 * [teamId] is optional; [teamDevice] marks the phone as the team's own device.
 */
@Serializable
@SerialName("admin.assignPlayer")
data class AdminAssignPlayer(
    val playerId: String,
    val teamId: String? = null,
    val teamDevice: Boolean = false,
) : ClientMessage
