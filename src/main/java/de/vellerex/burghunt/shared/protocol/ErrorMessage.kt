package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An error sent by the server, made of a [code] and a [message]. */
@Serializable
@SerialName("error")
public data class ErrorMessage(
    val code: String,
    val message: String,
) : ServerMessage
