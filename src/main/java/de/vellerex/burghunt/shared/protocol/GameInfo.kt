package de.vellerex.burghunt.shared.protocol

import de.vellerex.burghunt.shared.model.GameConfig
import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.LatLng
import kotlinx.serialization.Serializable

/** Snapshot einer Spielrunde. */
@Serializable
data class GameInfo(
    val gameId: String,
    val name: String,
    val joinCode: String,
    val round: Int,
    val config: GameConfig,
    val area: List<LatLng>,          // Spielfeld-Polygon
    val homebase: Homebase?,
    val teams: List<TeamInfo>,
    val players: List<PlayerInfo>
)
