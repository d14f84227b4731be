/*
 * Runs while a game is active. onCreate makes the service a location-type foreground service with
 * an ongoing status notification, sets the shared running flag to true and starts two collectors
 * on a main-thread scope. One collector restarts the LocationSource whenever the configured
 * interval changes and hands each fix to the repository. The other turns game events into
 * notifications and shows SOS events only to the game leadership. onDestroy stops location
 * updates, cancels both collectors and sets running back to false. Callers use the companion's
 * start and stop instead of building intents themselves.
 */
package de.vellerex.burghunt.app.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import de.vellerex.burghunt.app.BurghuntApp
import de.vellerex.burghunt.app.MainActivity
import de.vellerex.burghunt.app.getContainer
import de.vellerex.burghunt.app.location.LocationSource
import de.vellerex.burghunt.shared.protocol.EventKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Vordergrund-Dienst (Typ Standort), solange das Handy im Spiel ist: meldet Fixes im Takt von
 * `config.locationIntervalMs` an den Server und zeigt Spielereignisse als Benachrichtigung.
 */
class GameService : Service() {
    /**
     * With a SupervisorJob, a failure in one collector does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var location: LocationSource
    /**
     * Event notifications get ids counting up from STATUS_ID + 1 (2, 3, 4, …). They never replace
     * the ongoing status notification, and each event stays visible on its own.
     */
    private var nextId = STATUS_ID + 1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val repo = getContainer().repo
        location = LocationSource(this)
        // This runs first in onCreate, before any collector starts, so the service reaches the
        // foreground right after start().
        ServiceCompat.startForeground(
            this, STATUS_ID, statusNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        _running.value = true
        // Neues Intervall aus der Spielkonfiguration = Standortabfrage neu starten.
        scope.launch {
            // Without info or config the interval falls back to 5000 ms. distinctUntilChanged
            // means an info update that repeats the same interval, for example 5000 again, does
            // not restart location updates.
            repo.info.map { it?.config?.locationIntervalMs ?: 5_000L }.distinctUntilChanged().collect { ms ->
                location.start(ms) { repo.reportFix(it) }
            }
        }
        scope.launch {
            // A null session counts as not admin, so SOS events are dropped then as well.
            repo.events.collect { e ->
                val sos = e.kind == EventKind.SOS
                // SOS geht nur an die Spielleitung, dort auf dem eigenen Kanal.
                if (sos && repo.session.value?.isAdmin != true) return@collect
                notify(if (sos) BurghuntApp.CHANNEL_SOS else BurghuntApp.CHANNEL_EVENTS, e.message)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; onCreate then
     * rebuilds both collectors.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Location updates and collectors are stopped first, and running turns false only after
        // both.
        location.stop()
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    /**
     * Request code 0 with the same intent means every notification opens MainActivity through one
     * shared PendingIntent.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
    )

    private fun statusNotification(): Notification =
        NotificationCompat.Builder(this, BurghuntApp.CHANNEL_STATUS)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Burghunt läuft")
            .setContentText("Dein Standort geht ans Spiel.")
            .setContentIntent(openApp())
            .setOngoing(true)
            .build()

    @SuppressLint("MissingPermission")
    private fun notify(channel: String, text: String) {
        val n = NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Burghunt")
            .setContentText(text)
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
        // Ohne Benachrichtigungs-Erlaubnis zeigt das System nichts; das Spiel läuft trotzdem.
        runCatching { NotificationManagerCompat.from(this).notify(nextId++, n) }
    }

    /**
     * running is process-wide. It is true while a GameService instance is between onCreate and
     * onDestroy, and only this class can write it.
     */
    companion object {
        private const val STATUS_ID = 1
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, GameService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, GameService::class.java))
        }
    }
}
