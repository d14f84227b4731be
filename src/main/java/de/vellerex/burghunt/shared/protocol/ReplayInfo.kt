/*
 * Bundles one game round with its replay text lines, serializable via kotlinx.serialization.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReplayInfo(
    val gameId: String,
    val round: Int,
    val lines: List<String>,
)
