package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Homebase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Place the homebase. */
@Serializable
@SerialName("admin.setHomebase")
data class AdminSetHomebase(val homebase: Homebase) : ClientMessage
