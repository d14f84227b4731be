package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Admin starts a rematch. [swapRoles] = true swaps the players' roles for the next game;
 * false keeps the current assignment.
 */
@Serializable
@SerialName("admin.rematch")
data class AdminRematch(val swapRoles: Boolean) : ClientMessage
