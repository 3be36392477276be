/*
 * Runs the sign-in screen: a device id stored in the default SharedPreferences sends the user
 * straight to MainActivity, otherwise the form collects email and password. login posts them with
 * the device's Android ID through VolleySingleton. A reply with success 1 carries a uniqueid,
 * which is saved with the email, and that saved id is what MainActivity checks to stay open. The
 * forgot and new-account links open the reset and register dialog fragments over this activity.
 */
package track.coonnecta.client

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.volley.NetworkError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.util.HashMap

class LoginActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private val REQUEST_CODE = 101
    private lateinit var pgBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Written on every launch, before the id check, so the stored base address is overwritten
        // each time the activity starts.
        sharedPreferences.edit().putString(KEY_URL, "https://backend.service.example").apply()

        // Check if an ID is already stored in SharedPreferences
        val storedId: String? = sharedPreferences.getString(KEY_DEVICE, null)
        // isNullOrEmpty treats an empty stored id the same as none, so a blank value keeps the
        // user on this screen.
        if (!storedId.isNullOrEmpty()) {
            // If an ID is found, redirect to MainActivity
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish() // Close LoginActivity so the user cannot navigate back to it
        }

        setContentView(R.layout.activity_login)

        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val usernameText = findViewById<EditText>(R.id.etUsername)
        val passwordText = findViewById<EditText>(R.id.etPassword)
        val btnForgot = findViewById<Button>(R.id.btn_forgot)
        val btnNewAccount = findViewById<Button>(R.id.btn_account)
        pgBar = findViewById(R.id.progressBar2)

        btnLogin.setOnClickListener {
            // Both fields must be non-empty; spaces count as content and are not trimmed before
            // sending.
            if (!TextUtils.isEmpty(usernameText.text.toString()) && !TextUtils.isEmpty(passwordText.text.toString())) {
                login(usernameText.text.toString(), passwordText.text.toString())
            } else {
                Toast.makeText(this, "All fields are required", Toast.LENGTH_SHORT).show()
            }
        }

        btnForgot.paintFlags = btnForgot.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnNewAccount.paintFlags = btnNewAccount.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        btnForgot.setOnClickListener {
            val dialog = DialogWithFragmentReset()
            dialog.show(supportFragmentManager, "DialogWithFragmentReset")
        }

        btnNewAccount.setOnClickListener {
            val dialog = DialogWithFragmentRegister()
            dialog.show(supportFragmentManager, "DialogWithFragmentRegister")
        }
    }

    private fun login(email: String, password: String) {
        pgBar.visibility = View.VISIBLE
        val queue = VolleySingleton.getInstance(this)
        val formParams = HashMap<String, String>()
        formParams["email"] = email
        formParams["password"] = password
        // Sent with every login so the server can tie the account to this device; the uniqueid the
        // server returns, not this value, is what gets stored.
        formParams["uniqueid"] = getAndroidId()
        formParams["type"] = "login"

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, "https://backend.service.example/index.php?r=api/login",

            Response.Listener { s ->
                Log.e(TAG, "response: $s")

                try {
                    val jsonObject = JSONObject(s)
                    // getInt and getString throw on missing keys, so a reply lacking success or
                    // msg, or a success reply without uniqueid, lands in the catch and stores
                    // nothing.
                    val success = jsonObject.getInt("success")
                    val message = jsonObject.getString("msg")
                    if (success==1) {
                        val uniqueId = jsonObject.getString("uniqueid")
                        Toast.makeText(this, "your device is connected with UniqueId: " + uniqueId, Toast.LENGTH_LONG).show()
                        // The two writes are separate apply() calls. KEY_DEVICE is the value that
                        // MainActivity and the next start of this activity test.
                        sharedPreferences.edit().putString(KEY_DEVICE, uniqueId).apply()
                        sharedPreferences.edit().putString(KEY_EMAIL, email).apply()

                        val intent = Intent(this, MainActivity::class.java)
                        // start your next activity
                        startActivity(intent)
                        finish() // Close LoginActivity so the user can't go back
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                    pgBar.visibility = View.INVISIBLE
                } catch (e: Exception) {
                    pgBar.visibility = View.INVISIBLE
                    // Shows the exception's own message, for example the JSON parser's text about
                    // a missing key, instead of a fixed server-error line.
                    Toast.makeText(this, e.message.toString(), Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                // Network and server failures are logged and told to the user as the dialogs do.
                Log.e(TAG, "problem occurred, volley error: $it")
                pgBar.visibility = View.INVISIBLE
                Toast.makeText(this, if (it is NetworkError) "No internet connection!" else "Server error!", Toast.LENGTH_LONG).show()
            }
        ) {
            // Returns the map built when login was called, so the values come from that moment and
            // are not read again from the fields.
            override fun getParams(): Map<String, String> {
                return formParams
            }

            // No extra headers; Volley's default body content type already marks the params as
            // form-encoded.
            override fun getHeaders(): Map<String, String> {
                return HashMap()
            }
        }
        queue.addToRequestQueue(stringRequest)
    }

    fun getAndroidId(): String {
        // Uses the Android ID as the device identifier, or an empty string if unavailable
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    companion object {
        private const val TAG = "LoginActivity"
        /**
         * These keys match MainActivity's constants of the same names. Both screens read the same
         * default preferences, so the values must stay equal.
         */
        const val KEY_URL = "url"
        const val KEY_STATUS = "status"
        const val KEY_DEVICE = "id"
        const val KEY_EMAIL = "email"
    }
}
