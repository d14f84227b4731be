/*
 * Serializable enum pairing each joker with one role and a display label.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

/** Joker, jeweils einer Rolle zugeordnet. */
@Serializable
enum class Joker(val role: Role, val label: String) {
    STEALTH(Role.FAENGER, "Stealth-Tracking"),
    RADAR(Role.FAENGER, "Radar"),
    STOERSENDER(Role.GEJAGT, "St\u00f6rsender"),
    SPAEHER(Role.GEJAGT, "Sp\u00e4her");

    companion object {
        /**
         * Keeps declaration order, so FAENGER yields STEALTH then RADAR; a role without jokers
         * yields an empty list.
         */
        fun forRole(role: Role) = entries.filter { it.role == role }
    }
}
