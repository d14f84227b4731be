package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** Messages sent from a client to the server. */
@Serializable
sealed interface ClientMessage
