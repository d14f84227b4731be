package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/** Grund, warum ein Marker für den Spieler sichtbar ist. */
@Serializable
enum class VisibleReason { PING, HOMEBASE, AUSSERHALB, SHOWDOWN }
