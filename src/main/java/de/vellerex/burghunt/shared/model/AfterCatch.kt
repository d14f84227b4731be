/*
 * Serializable two-value enum choosing what happens after a catch.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class AfterCatch {
    INFEKTION,
    RAUS,
}
