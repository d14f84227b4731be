/*
 * Client message that answers the catch claim named by claimId, either accepting or rejecting it.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("answerCatch")
data class AnswerCatch(val claimId: String, val accepted: Boolean) : ClientMessage
