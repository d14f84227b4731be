package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** Server health: status plus the number of active and total games. */
@Serializable
data class HealthInfo(
    val status: String,
    val activeGames: Int,
    val games: Int,
)
