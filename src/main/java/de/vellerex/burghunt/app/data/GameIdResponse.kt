package de.vellerex.burghunt.app.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; maps a JSON object with a gameId string.
 */
@Serializable
private data class GameIdResponse(val gameId: String)
