package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.model.TeamStatus
import kotlinx.serialization.Serializable

/**
 * This player's own view: identity, team, role and status. `teamId`/`role`/`status`
 * may be null. [isTeamDevice] tells which kind of session this is.
 */
@Serializable
data class MeView(
    val playerId: String,
    val teamId: String?,
    val role: Role?,
    val status: TeamStatus?,
    val isTeamDevice: Boolean,
    val visible: Boolean,
    val visibleReason: VisibleReason? = null,
    /** Field membership and homebase-ness; null when not known. */
    val inField: Boolean? = null,
    val inHomebase: Boolean? = null,
    /** Distance outside the field in metres; null when not known. */
    val distanceOutsideM: Double? = null,
    /** Whether this player currently has an open SOS. */
    val sos: Boolean = false,
)
