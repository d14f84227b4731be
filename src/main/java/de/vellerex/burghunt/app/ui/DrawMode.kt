package de.vellerex.burghunt.app.ui

/** Zeichenmodus: Ecken vs. Home-Base. */
private enum class DrawMode { ECKEN, HOMEBASE }
