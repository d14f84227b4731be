package de.vellerex.burghunt.app.ui

/** Zeichenmodus: Ecken vs. Home-Base. */
enum class DrawMode { ECKEN, HOMEBASE }
