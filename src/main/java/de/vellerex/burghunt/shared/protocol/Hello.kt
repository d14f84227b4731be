package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client message carrying the client's session token and the protocol and app versions it speaks.
 */
@Serializable
@SerialName("hello")
data class Hello(
    val token: String,
    val protocolVersion: Int,
    val appVersion: String,
) : ClientMessage
