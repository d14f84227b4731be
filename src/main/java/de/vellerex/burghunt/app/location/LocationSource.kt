/*
 * Delivers periodic location fixes to a callback, using the Fused Location Provider when Play
 * Services report success and the LocationManager GPS provider otherwise. start always calls stop
 * first, so only one subscription is registered at a time, and the active callback or listener is
 * kept in a field so stop can unregister it. Each platform Location is turned into a Fix that
 * carries accuracy, device time, battery level and the mock flag. Updates are delivered on the
 * main looper, and callers must already hold location permission because the check is suppressed.
 */
package de.vellerex.burghunt.app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import de.vellerex.burghunt.shared.model.Fix

/**
 * Location via Play Services' Fused Location Provider when available, falling back to
 * plain Android GPS on devices without Google Play services. Each fix carries the
 * mock-location flag and the battery level.
 */
class LocationSource(private val context: Context) {

    /**
     * Lazy, so the Play Services client is only created once the fused path actually starts.
     */
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * At most one of these two fields is non-null, and it matches the path that start took.
     */
    private var fusedCallback: LocationCallback? = null
    private var plainListener: LocationListener? = null

    /**
     * Checked once per instance and cached, so a later change in Play Services availability is not
     * seen.
     */
    private val hasPlayServices by lazy {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    @SuppressLint("MissingPermission")
    fun start(intervalMs: Long, onFix: (Fix) -> Unit) {
        stop()
        if (hasPlayServices) {
            // For an interval of 10000 ms, updates may arrive every 5000 ms at the fastest; a max
            // delay of 0 disables batching and the first fix is not held back to wait for better
            // accuracy.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs / 2)
                .setMaxUpdateDelayMillis(0)
                .setWaitForAccurateLocation(false)
                .build()
            val cb = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // Only the newest location of a result is forwarded; a result without one is
                    // skipped.
                    result.lastLocation?.let { onFix(it.toFix()) }
                }
            }
            fusedCallback = cb
            fused.requestLocationUpdates(request, cb, Looper.getMainLooper())
        } else {
            val listener = LocationListener { onFix(it.toFix()) }
            plainListener = listener
            // A minimum distance of 0 makes updates purely time-driven, even when the device does
            // not move.
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, Looper.getMainLooper(),
            )
        }
    }

    /**
     * Does nothing when no subscription is active, which lets start call it unconditionally.
     */
    fun stop() {
        fusedCallback?.let { fused.removeLocationUpdates(it) }
        fusedCallback = null
        plainListener?.let { manager.removeUpdates(it) }
        plainListener = null
    }

    /**
     * From API 28 this is the global location switch; on older versions only the GPS provider is
     * checked.
     */
    fun isLocationEnabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun Location.toFix() = Fix(
        lat = latitude,
        lon = longitude,
        accuracyM = if (hasAccuracy()) accuracy else 99f,
        deviceTimeMs = time,
        batteryPct = batteryPct(context),
        isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider,
    )

    companion object {
        // Returns null when the battery service is unavailable or the reported capacity lies
        // outside 0..100, such as an error sentinel.
        fun batteryPct(context: Context): Int? {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            return pct.takeIf { it in 0..100 }
        }
    }
}
