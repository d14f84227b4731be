/*
 * Sends the server a claim against the team whose id is targetTeamId, tagged "claimCatch" when
 * serialized.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("claimCatch")
data class ClaimCatch(val targetTeamId: String) : ClientMessage
