/*
 * Serializable enum of the three team states AKTIV, GEFANGEN and RAUS.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class TeamStatus { AKTIV, GEFANGEN, RAUS }
