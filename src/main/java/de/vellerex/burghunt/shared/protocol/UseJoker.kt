/*
 * Client request to play a joker, optionally aimed at a specific team.
 */
package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Joker

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name identifies this ClientMessage subtype when polymorphic; an omitted targetTeamId
 * decodes as null.
 */
@Serializable
@SerialName("useJoker")
data class UseJoker(
    val joker: Joker,
    val targetTeamId: String? = null,
) : ClientMessage
