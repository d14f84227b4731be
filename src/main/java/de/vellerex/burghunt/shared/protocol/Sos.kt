package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client → Server: Sender sets their SOS status.
 */
@Serializable
@SerialName("sos")
data class Sos(val active: Boolean) : ClientMessage
