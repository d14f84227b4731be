/*
 * Sets up process-wide state at start. It initializes MapLibre, builds the single AppContainer
 * that getContainer() reads, and registers three notification channels under fixed ids.
 */
package de.vellerex.burghunt.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import org.maplibre.android.MapLibre

class BurghuntApp : Application() {

    /**
     * Assigned only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before the container is built, so objects created there find MapLibre already
        // initialized.
        MapLibre.getInstance(this)
        container = AppContainer(this)
        createChannels()
    }

    private fun createChannels() {
        // Recreating a channel with an existing id does not change its importance for users who
        // already have it; only name and description update.
        val nm = getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "Spiel läuft", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Dauerhafte Anzeige, solange eine Runde läuft"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_EVENTS, "Spielereignisse", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Pings, Fänge, Grenze"
                // Event notifications vibrate but stay silent.
                setSound(null, null)
                enableVibration(true)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SOS, "Notruf", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "SOS der Mitspieler (nur Spielleitung)"
                enableVibration(true)
            },
        )
    }

    /**
     * Notifications must post with these ids to land in the matching channels.
     */
    companion object {
        const val CHANNEL_STATUS = "status"
        const val CHANNEL_EVENTS = "events"
        const val CHANNEL_SOS = "sos"
    }
}
