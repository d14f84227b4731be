package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remove a team from the game entirely.
 */
@Serializable
@SerialName("admin.removeTeam")
public data class AdminRemoveTeam(val teamId: String) : ClientMessage
