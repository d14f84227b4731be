/*
 * Organizer message granting a team one joker; it has no default fields, so both must be sent.
 */
package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Joker
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name tells messages of this class apart from other ClientMessage types when
 * decoding.
 */
@Serializable @SerialName("admin.grantJoker")
data class AdminGrantJoker(val teamId: String, val joker: Joker) : ClientMessage
