package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Fix
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A batch of GPS fixes sent by the client. */
@Serializable
@SerialName("fixes")
public data class Fixes(
    val fixes: List<Fix>,
) : ClientMessage
