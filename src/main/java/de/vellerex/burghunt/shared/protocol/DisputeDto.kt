package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** A team contests another team's claim. */
@Serializable
data class DisputeDto(
    val claimId: String,
    /** The disputing team. */
    val byTeamId: String,
    /** The team whose claim is disputed. */
    val targetTeamId: String,
    /** Distance in metres; null if unknown. */
    val distanceM: Double?,
    val reason: String,
)
