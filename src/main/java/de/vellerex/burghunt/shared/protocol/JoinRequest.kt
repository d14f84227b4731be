package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Request to join a game with the given [joinCode] under [playerName].
 */
@Serializable
data class JoinRequest(
    val joinCode: String,
    val playerName: String,
)
