package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server → Client: aktueller Spielzustand. */
@SerialName("view")
@Serializable
data class ViewMessage(
    val view: PlayerView,
) : ServerMessage
