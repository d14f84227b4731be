/*
 * Decides readiness from a list of check items.
 */
package de.vellerex.burghunt.app.ui

class Checks(val items: List<CheckItem>) {
    /**
     * Recomputed on each read, and true when no item is required, including an empty list.
     */
    val readyAllowed: Boolean get() = items.filter { it.required }.all { it.ok }
}
