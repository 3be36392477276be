/*
 * Sets process-wide state when the app process starts: an HTTP keep-alive duration and two
 * notification channels that share a display name, light colour and lock-screen visibility but
 * differ in importance. handleRatingFlow is an empty hook that a subclass may override.
 */
package track.coonnecta.client

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import androidx.multidex.MultiDexApplication

open class MainApplication: MultiDexApplication() {
    companion object {
        const val PRIMARY_CHANNEL = "default"
        const val SECONDARY_CHANNEL = "secundary"
    }
    override fun onCreate() {
        super.onCreate()
        // 3600000 ms is one hour; the platform's HTTP connection pool reads this property for how
        // long idle connections are kept.
        System.setProperty("http.keepAliveDuration", "3600000")
        registerChannel()
        registerChannelBle()
    }

    private fun registerChannel() {
        val channel = NotificationChannel(
            PRIMARY_CHANNEL,
            getString(R.string.channel_default),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.setLightColor(Color.GREEN)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Called on every start; for an id that already exists, the system keeps that channel and
        // the user's changes to it.
        notificationManager.createNotificationChannel(channel)
    }

    private fun registerChannelBle() {
        val channel = NotificationChannel(
                SECONDARY_CHANNEL,
                getString(R.string.channel_default),
                NotificationManager.IMPORTANCE_DEFAULT
            )
         channel.setLightColor(Color.GREEN)
         channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
         val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
         notificationManager.createNotificationChannel(channel)
    }

    /**
     * Empty here; because it is open, a subclass can override it with its own behaviour for the
     * given activity.
     */
    open fun handleRatingFlow(activity: Activity) {

    }
}
