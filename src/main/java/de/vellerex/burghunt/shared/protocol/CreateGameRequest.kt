/*
 * Serializable game and player names for creating a game; it is not a ClientMessage subtype.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreateGameRequest(val gameName: String, val playerName: String)
