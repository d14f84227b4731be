package de.vellerex.burghunt.app.map

/** Darstellungsdaten für die Karte: Farbe, Radius, Deckkraft und Beschriftung. */
private data class Quad(val color: String, val radius: Double, val opacity: Double, val label: String)
