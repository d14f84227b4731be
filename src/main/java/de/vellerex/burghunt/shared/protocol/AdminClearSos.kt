package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Organizer: clear a player's SOS. */
@Serializable
@SerialName("admin.clearSos")
data class AdminClearSos(val playerId: String) : ClientMessage
