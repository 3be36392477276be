/*
 * Wraps the platform LocationManager so that location fixes reach one app-level listener.
 * startLocationUpdates reads the "accuracy" preference and maps it to a provider. It then
 * registers a private platform listener that forwards each fix to whichever LocationListener was
 * set most recently. stopLocationUpdates unregisters that same private object. Set the listener
 * before starting, because fixes that arrive while it is null are dropped.
 */
package track.coonnecta.client.ble

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.preference.PreferenceManager

class LocationUpdatesBLE(
    @SuppressLint("StaticFieldLeak") private val context: Context
) {

    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var listener: LocationListener? = null

    interface LocationListener {
        fun onLocationChanged(location: Location)
    }

    fun setLocationListener(locationListener: LocationListener) {
        this.listener = locationListener
    }

    fun startLocationUpdates() {
        try {
            // A missing preference falls back to "medium". getProvider maps "medium", like any
            // other unrecognised value, to the network provider.
            val provider = getProvider(preferences.getString("accuracy", "medium"))
            // Updates are requested with a 60-second minimum interval and a 1-metre minimum
            // distance.
            locationManager.requestLocationUpdates(
                provider,
                LOCATION_UPDATES_PERIOD,
                LOCATION_UPDATES_DISTANCE.toFloat(),
                locationListener
            )
        } catch (ex: SecurityException) {
            // Without location permission the exception is only printed, so no updates start and
            // the caller gets no error.
            ex.printStackTrace()
        }
    }

    fun stopLocationUpdates() {
        // Removal only matches because this is the same listener object registered in
        // startLocationUpdates.
        locationManager.removeUpdates(locationListener)
    }

    /**
     * "low" selects the passive provider, which only delivers fixes that other requesters trigger.
     */
    private fun getProvider(accuracy: String?) = when(accuracy) {
        "high" -> LocationManager.GPS_PROVIDER
        "low" -> LocationManager.PASSIVE_PROVIDER
        else -> LocationManager.NETWORK_PROVIDER
    }

    private val locationListener = object : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            // The safe call drops fixes silently until setLocationListener has been called.
            listener?.onLocationChanged(location)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
    }

    companion object {
        private const val LOCATION_UPDATES_PERIOD = 1000L * 60L // 60 sec
        private const val LOCATION_UPDATES_DISTANCE = 1
    }
}
