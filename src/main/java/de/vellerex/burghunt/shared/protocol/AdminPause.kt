/*
 * Declares the admin pause request, a client message that carries no fields.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Identified on the wire only by its serial name "admin.pause".
 */
@Serializable
@SerialName("admin.pause")
data object AdminPause : ClientMessage
