package de.vellerex.burghunt.app.data

/** Verbindungszustand der Spielverbindung. */
enum class ConnState { OFFLINE, CONNECTING, ONLINE }
