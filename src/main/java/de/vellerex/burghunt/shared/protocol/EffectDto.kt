package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Joker
import kotlinx.serialization.Serializable

/** A running joker effect, with optional end time and target team. */
@Serializable
data class EffectDto(
    val joker: Joker,
    val endsInMs: Long? = null,
    val targetTeamId: String? = null,
)
