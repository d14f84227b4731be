package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Start the game. */
@Serializable
@SerialName("admin.start")
data object AdminStart : ClientMessage
