/*
 * Shared millisecond constants: one minute is 60,000 ms and one second is 1,000 ms.
 */
package de.vellerex.burghunt.shared.model

const val MINUTE_MS = 60_000L
const val SECOND_MS = 1_000L
