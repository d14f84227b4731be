package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamColor
import de.vellerex.burghunt.shared.model.TeamStatus
import kotlinx.serialization.Serializable

/** One line of the end-of-game ranking. */
@Serializable
data class RankEntry(
    val teamId: String,
    val name: String,
    val color: TeamColor,
    val originalRole: Role,
    val status: TeamStatus,
    val survivedMs: Long? = null,
    val catches: Int = 0,
    val distanceM: Double = 0.0,
)
