package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** A single game event. */
@Serializable
data class GameEventDto(
    val kind: EventKind,
    val message: String,
    val teamId: String? = null,
    val playerId: String? = null,
    val claimId: String? = null,
    val distanceM: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val ranking: List<RankEntry>? = null,
)
