/*
 * Server message giving the client its player and game ids, an admin flag and the server's time in
 * milliseconds.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically as a ServerMessage, the name "welcome" identifies this message
 * type in place of the class name.
 */
@SerialName("welcome")
@Serializable
data class Welcome(
    val playerId: String,
    val gameId: String,
    val isAdmin: Boolean,
    val serverTimeMs: Long,
) : ServerMessage
