/*
 * Serializable enum holding exactly two roles, FAENGER and GEJAGT.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class Role { FAENGER, GEJAGT }
