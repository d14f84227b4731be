package de.vellerex.burghunt.app.ui

/**
 * Ein Eintrag der Checkliste. Pflicht-Einträge blockieren die Bereitschaft, solange sie nicht
 * `ok` sind.
 */
data class CheckItem(
    val label: String,
    val ok: Boolean,
    val required: Boolean,
    val hint: String? = null,
    /** Beschriftung der Behebungs-Aktion (null = keine Aktion). */
    val fixLabel: String? = null,
    /** Aktion zum Beheben des Eintrags (oder null). */
    val fix: (() -> Unit)? = null,
)
