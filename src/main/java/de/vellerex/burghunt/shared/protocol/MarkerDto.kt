package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.TeamColor
import kotlinx.serialization.Serializable

/** A marker heading out to the map. */
@Serializable
data class MarkerDto(
    val id: String,
    val kind: MarkerKind,
    val lat: Double,
    val lon: Double,
    val observedAtMs: Long,
    val teamId: String? = null,
    val playerId: String? = null,
    val label: String,
    val color: TeamColor? = null,
    val accuracyM: Float? = null,
    val stale: Boolean = false,
    val fake: Boolean = false,
)
