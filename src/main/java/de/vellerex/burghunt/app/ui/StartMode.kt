package de.vellerex.burghunt.app.ui

/** Start-Modus: Spiel beitreten, anlegen oder übernehmen. */
enum class StartMode {
    JOIN,       // Mitspieler: beitreten
    CREATE,     // Spiel anlegen
    TAKEOVER,   // Spiel übernehmen
}
