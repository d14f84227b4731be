package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Admin removes the player with [playerId]. */
@Serializable
@SerialName("admin.removePlayer")
data class AdminRemovePlayer(val playerId: String) : ClientMessage
