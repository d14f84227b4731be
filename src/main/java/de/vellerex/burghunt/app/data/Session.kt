package de.vellerex.burghunt.app.data

/**
 * Identity for a joined game.
 */
data class Session(
    val serverUrl: String,
    val gameId: String,
    val playerId: String,
    val token: String,
    val isAdmin: Boolean,
    val joinCode: String? = null,
    val adminPin: String? = null,
    val playerName: String = "",
)
