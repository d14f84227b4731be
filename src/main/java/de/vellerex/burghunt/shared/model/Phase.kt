/*
 * Serializable enum listing the phases LOBBY, VORSPRUNG, JAGD and ENDE, with ordinals following
 * declaration order.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class Phase { LOBBY, VORSPRUNG, JAGD, ENDE }
