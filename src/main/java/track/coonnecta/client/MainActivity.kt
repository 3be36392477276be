/*
 * Acts as the signed-in entry point: it shows the main layout and, if the default
 * SharedPreferences hold no device id under KEY_DEVICE, sends the user to LoginActivity and
 * finishes. LoginActivity writes that id after a successful login, and its own start-up check
 * sends users who have an id back here.
 */
package track.coonnecta.client

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

class MainActivity: AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        private const val TAG = "MainActivity"
        const val KEY_URL = "url"
        const val KEY_STATUS = "status"
        const val KEY_DEVICE = "id"
        const val KEY_EMAIL = "email"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val deviceID = sharedPreferences.getString(KEY_DEVICE, null)
        if (deviceID.isNullOrEmpty()) {
            // If no ID is found, redirect to LoginActivity
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish() // Close MainActivity so the user cannot navigate back to it
        }
    }
}
