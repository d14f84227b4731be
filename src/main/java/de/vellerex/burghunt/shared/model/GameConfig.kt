/*
 * Holds every adjustable game parameter as a serializable data class with defaults, and checks
 * them against allowed limits. Durations are in milliseconds and distances in metres. validate
 * gathers every broken rule as a German message instead of stopping at the first one.
 */
package de.vellerex.burghunt.shared.model

import kotlinx.serialization.Serializable

/** Alle einstellbaren Spielparameter. */
@Serializable
data class GameConfig(
    val huntMs: Long = 45 * 60_000,
    val headStartMs: Long = 5 * 60_000,
    val pingIntervalMs: Long = 5 * 60_000,
    /** Zufällige Verschiebung der Ping-Zeit um bis zu ± diesen Wert. */
    val pingJitterMs: Long = 0,
    /** Erster Ping direkt nach dem Startschuss, bevor das Intervall beginnt. */
    val firstPingAtStart: Boolean = true,
    val pingWarningMs: Long = 30_000,
    val redAfterPingMs: Long = 20_000,
    val outOfBoundsLimitM: Double = 250.0,
    val outOfBoundsGraceMs: Long = 30_000,
    val catchRadiusM: Double = 50.0,
    val catchAutoConfirmMs: Long = 30_000,
    val afterCatch: AfterCatch = AfterCatch.INFEKTION,
    val jokersPerTeam: Map<Joker, Int> = Joker.entries.associateWith { 1 },
    val stealthMs: Long = 60_000,
    val spaeherMs: Long = 30_000,
    val fakeMinM: Double = 150.0,
    val fakeMaxM: Double = 300.0,
    val showdownLastMs: Long = 0,
    val sosPausesGame: Boolean = true,
    val jokerBoxRadiusM: Double = 20.0,
    val jokerBoxLifetimeMs: Long = 10 * 60_000,
    // GPS-Qualitätsfilter.
    val staleFixMs: Long = 60_000,
    val maxAccuracyM: Double = 75.0,
    val maxSpeedKmh: Double = 25.0,
    val locationIntervalMs: Long = 5_000,
) {
    // An empty result means the config passed every check.
    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        // Local helper that appends to errors with inclusive bounds; the message divides by 1000
        // using integer division, so 90_000 is shown as 90 s.
        fun range(name: String, value: Long, min: Long, max: Long) {
            if (value !in min..max) errors += "$name muss zwischen ${min / 1000} s und ${max / 1000} s liegen"
        }
        // The upper bound is 3 * 60 * 60_000 = 10_800_000 ms, which appears in the message as
        // 10800 s.
        range("Dauer der Jagd", huntMs, 60_000, 3 * 60 * 60_000)
        range("Vorsprung", headStartMs, 0, 15 * 60_000)
        range("Ping-Intervall", pingIntervalMs, 10_000, 15 * 60_000)
        range("Ping-Verschiebung", pingJitterMs, 0, 90_000)
        range("Vorwarnung", pingWarningMs, 0, 60_000)
        range("Rot nach Ping", redAfterPingMs, 5_000, 60_000)
        range("Karenz", outOfBoundsGraceMs, 10_000, 120_000)
        range("Fang-Bestätigung", catchAutoConfirmMs, 10_000, 120_000)
        range("Stealth-Dauer", stealthMs, 15_000, 180_000)
        range("Späher-Dauer", spaeherMs, 10_000, 120_000)
        if (outOfBoundsLimitM !in 50.0..1000.0) errors += "Raus-Abstand muss zwischen 50 und 1000 m liegen"
        if (catchRadiusM !in 20.0..100.0) errors += "Fang-Radius muss zwischen 20 und 100 m liegen"
        // One message covers three conditions; fakeMinM equal to fakeMaxM is accepted.
        if (fakeMinM < 50.0 || fakeMaxM > 500.0 || fakeMinM > fakeMaxM)
            errors += "Störsender-Versatz muss zwischen 50 und 500 m liegen"
        // Interval 10_000 with jitter 5_000 fails because 10_000 >= 10_000. Keeping jitter
        // strictly under half the interval leaves a gap of at least interval minus twice the
        // jitter between consecutive shifted pings.
        if (pingJitterMs * 2 >= pingIntervalMs) errors += "Die Ping-Verschiebung muss kleiner als das halbe Intervall sein"
        if (showdownLastMs !in 0..15 * 60_000) errors += "Showdown muss zwischen 0 und 15 Minuten liegen"
        // Only counts present in the map are checked; a joker missing from it is not reported.
        if (jokersPerTeam.values.any { it !in 0..3 }) errors += "Pro Joker sind 0 bis 3 erlaubt"
        return errors
    }
}
