package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resolve a catch claim as accepted or rejected.
 */
@Serializable
@SerialName("admin.resolveCatch")
public data class AdminResolveCatch(val claimId: String, val accepted: Boolean) : ClientMessage
