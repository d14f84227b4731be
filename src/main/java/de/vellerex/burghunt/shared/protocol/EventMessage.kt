package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A server message carrying a single game event. */
@Serializable
@SerialName("event")
public data class EventMessage(
    val event: GameEventDto,
) : ServerMessage
