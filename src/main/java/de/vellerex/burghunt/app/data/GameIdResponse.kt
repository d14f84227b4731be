package de.vellerex.burghunt.app.data

import kotlinx.serialization.Serializable

/**
 * Maps a JSON object with a gameId string.
 */
@Serializable
data class GameIdResponse(val gameId: String)
