/*
 * Carries the joker a client picks to the server; the serial name "chooseJoker" tags it among
 * ClientMessage subtypes.
 */
package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.Joker
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("chooseJoker")
data class ChooseJoker(val joker: Joker) : ClientMessage
