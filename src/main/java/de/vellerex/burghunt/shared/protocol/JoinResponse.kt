/*
 * Serializable reply holding game and player ids and a token; isAdmin defaults to false when
 * absent.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class JoinResponse(
    val gameId: String,
    val playerId: String,
    val token: String,
    val isAdmin: Boolean = false,
)
