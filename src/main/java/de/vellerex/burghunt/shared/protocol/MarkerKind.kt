/*
 * Lists the four kinds a MarkerDto's kind can take, serialized by constant name.
 */
package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class MarkerKind { SELF, LIVE, LAST_SEEN, GHOST }
