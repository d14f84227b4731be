package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.LatLng
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Set the play-area polygon. */
@Serializable
@SerialName("admin.setArea")
data class AdminSetArea(val polygon: List<LatLng>) : ClientMessage
