/*
 * Builds a list of readiness checks for the game from device state and passed-in values, then
 * renders that list as rows. rememberChecks reads permissions, the location switch, battery
 * optimization status and battery level on every recomposition. It pairs each result with a label,
 * an optional hint and an optional action that opens a permission dialog or a settings screen. A
 * counter bumped on resume and after each permission dialog makes those reads run again once the
 * user returns. ChecksList shows each item with a status mark, its texts and, for failed items, a
 * button that runs the action.
 */
package de.vellerex.burghunt.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.vellerex.burghunt.app.data.ConnState
import de.vellerex.burghunt.app.location.LocationSource
import de.vellerex.burghunt.shared.model.Fix

/**
 * True when permission p is granted to this context right now; it is queried fresh on each call.
 */
private fun Context.granted(p: String) =
    ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

/**
 * Sammelt den aktuellen Stand aller Pre-Check-Punkte. Ein Zähler, der bei
 * jedem `Lifecycle.Event.ON_RESUME` und nach jedem Berechtigungsdialog
 * hochzählt, sorgt dafür, dass die Prüfungen nach einer Rückkehr aus den
 * Einstellungen neu ausgewertet werden.
 */
@SuppressLint("BatteryLife")
@Composable
fun rememberChecks(
    conn: ConnState,
    lastFix: Fix?,
    offlineProgress: Float?,
    serviceRunning: Boolean,
): Checks {
    val ctx = LocalContext.current
    var resume by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer moves with a new owner; onDispose removes it so a
    // screen that has been left no longer bumps the counter.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) resume++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Both launchers ignore the dialog result and only bump the counter, because the checks below
    // re-read the permissions themselves.
    val nativePermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { resume++ }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { resume++ }

    // Reading the state here makes this composable depend on it, so each increment recomposes it
    // and reruns every system query below; without the read, increments would change nothing on
    // screen.
    @Suppress("UNUSED_EXPRESSION") resume // Lesung als Abhängigkeit
    val fine = ctx.granted(Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ctx.granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Below API 33 there is no runtime notification permission, so on API 31, for example, this is
    // true without any query.
    val notifs = Build.VERSION.SDK_INT < 33 ||
        ctx.granted(Manifest.permission.POST_NOTIFICATIONS)
    val gpsOn = LocationSource(ctx).isLocationEnabled()
    val ignoringBattery = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(ctx.packageName)
    // May be null; the battery item then passes (null becomes 100) and gets no hint, while a value
    // of 42 fails the 50 threshold and shows the current level.
    val battery = LocationSource.batteryPct(ctx)

    // List order is display order; required decides whether a failed item is marked as an error or
    // only a warning, and items without fix get no button.
    return Checks(
        listOf(
            CheckItem(
                "Standort \u201eGenau\" erlaubt", fine, required = true,
                hint = if (coarse && !fine) {
                    "Nur \u201eUngef\u00e4hr\" erlaubt: bis zu 2 km daneben, damit geht das Spiel nicht. " +
                        "Auf Kinderhandys geben das die Eltern in Family Link frei."
                } else {
                    // The hint appears only when coarse is granted but fine is not; the fix
                    // requests both permissions together.
                    null
                },
                fixLabel = "Erlauben",
                fix = { nativePermLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
            ),
            CheckItem(
                "GPS eingeschaltet", gpsOn, required = true,
                fixLabel = "Einstellungen",
                fix = {
                    ctx.startActivity(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
            ),
            CheckItem(
                "Benachrichtigungen erlaubt", notifs, required = true,
                fixLabel = "Erlauben",
                fix = {
                    if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
            ),
            CheckItem(
                "Akku-Optimierung f\u00fcr Burghunt aus", ignoringBattery, required = false,
                hint = "Sonst schicken manche Handys (Samsung, Xiaomi, Huawei) die App mitten im Spiel schlafen.",
                fixLabel = "Ausschalten",
                fix = {
                    runCatching {
                        // runCatching drops any exception from starting this intent, such as when
                        // no activity handles it, so the tap then does nothing.
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${ctx.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
            ),
            CheckItem(
                "Akku mindestens 50 %", (battery ?: 100) >= 50, required = false,
                hint = battery?.let { "Gerade $it %. Powerbank einpacken." },
            ),
            CheckItem("Server erreichbar", conn == ConnState.ONLINE, required = true, hint = if (conn == ConnState.ONLINE) null else "Verbinde \u2026"),
            CheckItem(
                "GPS-Empfang besser als 30 m", lastFix?.let { it.accuracyM <= 30f } ?: false, required = false,
                hint = when {
                    // Branches are checked in order, so while the service is stopped this hint
                    // wins even if an old fix exists; the item passes only for accuracy of at most
                    // 30 m, so 25 passes while 31 or no fix fails.
                    !serviceRunning -> "Kommt nach \u201eBereit\""
                    lastFix == null -> "Warte auf den ersten Standort \u2026"
                    else -> "Gerade ${lastFix.accuracyM.toInt()} m. Unter freiem Himmel wird es besser."
                },
            ),
            CheckItem(
                "Karte offline gespeichert", offlineProgress == 1f, required = false,
                hint = when {
                    // Only exactly 1f counts as done; null means not started, and 0.374 shows 37
                    // because toInt truncates.
                    offlineProgress == 1f -> null
                    offlineProgress == null -> "Kommt nach \u201eBereit\", sobald das Spielfeld feststeht"
                    else -> "Lade \u2026 ${(offlineProgress * 100).toInt()} %"
                },
            ),
            CheckItem(
                "Handy auf lautlos", true, required = false,
                hint = "Ein Klingelton verr\u00e4t jedes Versteck. Die App selbst vibriert nur.",
            ),
        ),
    )
}

@Composable
fun ChecksList(checks: Checks) {
    Column(verticalArrangement = Arrangement.Top) {
        for (item in checks.items) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Passed items get a check mark, failed required ones a cross and failed optional
                // ones an exclamation mark, each with its own color.
                Text(
                    if (item.ok) "\u2713" else if (item.required) "\u2717" else "!",
                    color = if (item.ok) hidden else if (item.required) danger else MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the texts all remaining width, keeping the button at the end of
                // the row.
                Column(Modifier.weight(1f)) {
                    Text(item.label)
                    item.hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // The button appears only for a failed item that has an action, labeled with
                // fixLabel or a default text.
                item.fix?.takeIf { !item.ok }?.let { fix ->
                    TextButton(onClick = fix) { Text(item.fixLabel ?: "Beheben") }
                }
            }
        }
    }
}
