/*
 * Serializable error body that pairs a code string with its message text.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String,
    val message: String,
)
