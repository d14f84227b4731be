package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Organizer: end the match. */
@Serializable @SerialName("admin.end") data object AdminEnd : ClientMessage
