package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.LatLng
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Admin places a joker box.
 *
 * - [point] null → no location is given (the field is optional and omitted when null).
 * - [point] non-null → the location the admin picked for the box.
 */
@Serializable
@SerialName("admin.placeJokerBox")
data class AdminPlaceJokerBox(val point: LatLng? = null) : ClientMessage
