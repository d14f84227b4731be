package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Start the showdown. */
@Serializable
@SerialName("admin.showdown")
data object AdminShowdown : ClientMessage
