/*
 * Plain serializable record of five required strings, none nullable or defaulted.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded format.
 */
@Serializable
data class CreateGameResponse(
    val gameId: String,
    val joinCode: String,
    val adminPin: String,
    val playerId: String,
    val token: String,
)
