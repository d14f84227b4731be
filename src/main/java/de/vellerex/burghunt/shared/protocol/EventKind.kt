/*
 * Defines the kinds of game event as one serializable enum.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** The kinds of game event. */
@Serializable
public enum class EventKind {
    /**
     * No entry has a SerialName, so kotlinx.serialization encodes each constant by its exact name,
     * and renaming one changes its wire value.
     */
    PHASE_CHANGED,
    PING_SOON,
    PING,
    RADAR,
    YOU_WERE_PINGED,
    LEFT_FIELD,
    BACK_IN_FIELD,
    BOUNDARY_WARNING,
    ELIMINATED,
    CATCH_REQUEST,
    CATCH_DISPUTED,
    TEAM_CAUGHT,
    TEAM_REVIVED,
    JOKER_USED,
    JOKER_GRANTED,
    JOKERBOX_PLACED,
    JOKERBOX_CLAIMED,
    JOKERBOX_EXPIRED,
    SHOWDOWN,
    PAUSED,
    RESUMED,
    SOS,
    NOTICE,
    GAME_ENDED,
    ROUND_RESET,
}
