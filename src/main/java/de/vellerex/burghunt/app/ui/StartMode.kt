package de.vellerex.burghunt.app.ui

/** Start-Modus: Spiel beitreten, anlegen oder übernehmen. */
private enum class StartMode {
    /**
     * Private top-level enum, so only this file can use these modes.
     */
    JOIN,       // Mitspieler: beitreten
    CREATE,     // Spiel anlegen
    TAKEOVER,   // Spiel übernehmen
}
