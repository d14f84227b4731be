package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resume a paused game.
 */
@Serializable
@SerialName("admin.resume")
public data object AdminResume : ClientMessage
