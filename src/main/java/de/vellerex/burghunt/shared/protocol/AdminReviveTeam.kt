package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Revive a caught team. */
@Serializable
@SerialName("admin.reviveTeam")
public data class AdminReviveTeam(val teamId: String) : ClientMessage
