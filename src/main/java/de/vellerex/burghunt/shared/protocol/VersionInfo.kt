package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Versions-Metadaten.
 *
 *  - [protocolVersion]: aktuelle Protokollversion.
 *  - [minProtocolVersion]: minimal unterstützte Protokollversion.
 *  - [latestVersionName] / [latestVersionCode] / [apkUrl]: optionale Angaben
 *    zur neuesten App-Version. Bleiben `null`, wenn sie nicht gesetzt sind.
 */
@Serializable
data class VersionInfo(
    val protocolVersion: Int,
    val minProtocolVersion: Int,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val apkUrl: String? = null,
)
