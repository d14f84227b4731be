package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.GameConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Replace the game configuration. */
@Serializable
@SerialName("admin.setConfig")
data class AdminSetConfig(val config: GameConfig) : ClientMessage
