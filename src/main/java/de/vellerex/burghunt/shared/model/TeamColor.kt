/*
 * Defines eight serializable team colours, each with a display label, a short code and an ARGB
 * colour value.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class TeamColor(val label: String, val letter: String, val argb: Long) {
    /**
     * The top byte of each argb value, 0xFF here, is alpha, so every colour is fully opaque.
     */
    ROT("Rot", "R", 0xFFE53935),
    BLAU("Blau", "B", 0xFF1E88E5),
    /**
     * GELB and GRUEN take two-letter codes, Ge and Gr, so no two of the eight codes are the same.
     */
    GELB("Gelb", "Ge", 0xFFFDD835),
    GRUEN("Grün", "Gr", 0xFF43A047),
    LILA("Lila", "L", 0xFF8E24AA),
    ORANGE("Orange", "O", 0xFFFB8C00),
    TUERKIS("Türkis", "T", 0xFF00ACC1),
    PINK("Pink", "P", 0xFFD81B60),
}
