package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Request to take over the player [playerName], authenticated by [pin].
 */
@Serializable
data class TakeoverRequest(val pin: String, val playerName: String)
