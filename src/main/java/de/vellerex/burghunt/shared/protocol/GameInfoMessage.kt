package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server-Nachricht mit dem Snapshot der Spielrunde. */
@SerialName("game")
@Serializable
data class GameInfoMessage(val info: GameInfo) : ServerMessage
