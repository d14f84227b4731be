package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** Minimal serializable player representation. */
@Serializable
data class PlayerInfo(
    val playerId: String,
    val name: String,
    val teamId: String?,
    val isAdmin: Boolean,
)
