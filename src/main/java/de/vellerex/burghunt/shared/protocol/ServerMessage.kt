package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * The root of all server → client protocol messages.
 */
@Serializable
sealed interface ServerMessage
