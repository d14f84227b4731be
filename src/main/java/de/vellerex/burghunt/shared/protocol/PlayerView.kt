package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Joker
import de.vellerex.burghunt.shared.model.Phase
import kotlinx.serialization.Serializable

/**
 * Game state as seen by a single player.
 */
@Serializable
data class PlayerView(
    val serverTimeMs: Long,
    val phase: Phase,
    val paused: Boolean,
    val pauseReason: String? = null,
    val round: Int,
    /** Remaining ms of the current phase, if known. */
    val phaseRemainingMs: Long? = null,
    /** Ms until the next ping, if one is scheduled. */
    val nextPingInMs: Long? = null,
    val me: MeView,
    val markers: List<MarkerDto>,
    val jokers: Map<Joker, Int> = emptyMap(),
    val jokerChoicesPending: Int = 0,
    val effects: List<EffectDto> = emptyList(),
    val stoersenderArmed: Boolean = false,
    val jokerBox: JokerBoxDto? = null,
    val catchPrompt: CatchPromptDto? = null,
    val showdown: Boolean = false,
    val teams: List<TeamInfo> = emptyList(),
    val admin: AdminViewDto? = null,
    val ranking: List<RankEntry>? = null,
)
