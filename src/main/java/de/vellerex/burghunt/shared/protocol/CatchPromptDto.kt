/*
 * Serializable prompt naming one catch claim, the team that made it and its deadline.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CatchPromptDto(
    val claimId: String,
    val byTeamName: String,
    val deadlineInMs: Long,
)
