package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client → Server: reports a catch.
 */
@Serializable
@SerialName("reportCaught")
data object ReportCaught : ClientMessage
