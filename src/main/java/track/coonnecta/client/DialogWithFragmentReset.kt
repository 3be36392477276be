/*
 * Shows a password-recovery dialog that takes an email address and posts it, marked as a recovery
 * request, to the same server endpoint the login screen uses. onCreateDialog inflates a custom
 * layout and wires its own Save and Cancel buttons. Save calls sendEmail, which checks the field,
 * locks both buttons and queues a Volley request through VolleySingleton. The reply listeners then
 * either close the dialog after a confirmation, or unlock the buttons so the user can try again.
 */
package track.coonnecta.client

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.util.HashMap

class DialogWithFragmentReset : DialogFragment() {

    companion object {
        const val TAG = "DialogWithFragmentReset"
    }

    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    /**
     * Left public; the request's getParams reads its text when Volley builds the body, so what is
     * sent is the field's content at that moment.
     */
    lateinit var userEmail: EditText
    private lateinit var pbSending: ProgressBar

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflated with a null parent because the AlertDialog supplies the container. The layout's
        // own buttons stand in for the builder's positive and negative buttons, so nothing closes
        // the dialog except the dismiss() calls in this class.
        val dialogView: View = inflater.inflate(R.layout.reset_new_password_dialog, null)
        btnSave = dialogView.findViewById(R.id.btnSave)
        btnCancel = dialogView.findViewById(R.id.btnCancel)
        userEmail = dialogView.findViewById(R.id.itEmail)
        pbSending = dialogView.findViewById(R.id.pb_sending)

        btnCancel.setOnClickListener {
            dismiss()
        }

        btnSave.setOnClickListener {
            sendEmail()
        }
        builder.setView(dialogView)
        return builder.create()
    }

    fun sendEmail() {
        val queue = VolleySingleton.getInstance(requireContext())
        // TextUtils.isEmpty only rejects a zero-length field, so an address made of spaces is
        // still sent and the server's reply decides.
        if (!TextUtils.isEmpty(userEmail.text)) {
            pbSending.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            // Save and Cancel stay disabled while the request runs; any answer turns them back on.
            btnSave.isEnabled = false
            btnCancel.isEnabled = false

            val stringRequest: StringRequest = object : StringRequest(
                Method.POST, "https://backend.service.example/index.php?r=api/login",

                Response.Listener { s ->
                    Log.e(TAG, "response: $s")

                    // A reply that isn't JSON, or lacks "success" or "msg", ends up in the catch
                    // and is shown as a server error.
                    try {
                        val jsonObject = JSONObject(s)
                        val success = jsonObject.getInt("success")
                        // msg is read before success is tested, so even a success reply without
                        // msg goes to the catch.
                        val message = jsonObject.getString("msg")

                        if (success == 1) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                            // Shown while the fragment is still attached; it is a separate dialog
                            // of the activity, so it stays on screen after dismiss() closes this
                            // one.
                            alertDialog("Recover email sent", message)
                            btnSave.isEnabled = false
                            btnSave.isClickable = false
                            btnSave.visibility = View.INVISIBLE
                            userEmail.setText("")
                            dismiss()
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                            btnSave.isEnabled = true
                            btnSave.isClickable = true
                            btnSave.visibility = View.VISIBLE
                            btnCancel.isEnabled = true
                            pbSending.visibility = View.INVISIBLE
                            userEmail.requestFocus()
                        }
                    } catch (e: Exception) {
                        pbSending.visibility = View.INVISIBLE
                        btnSave.isEnabled = true
                        btnCancel.isEnabled = true
                        Toast.makeText(activity, "Server error!", Toast.LENGTH_LONG).show()
                        Log.e(TAG, "problem occurred")
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { volleyError ->
                    pbSending.visibility = View.INVISIBLE
                    btnSave.visibility = View.VISIBLE
                    btnSave.isEnabled = true
                    btnCancel.isEnabled = true
                    // NetworkError covers failures to reach the server, such as no connection;
                    // HTTP error codes and other failures get the generic message.
                    if (volleyError is NetworkError) {
                        Toast.makeText(activity, "No internet connection!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "Server error!", Toast.LENGTH_LONG).show()
                    }
                }
            ) {
                override fun getParams(): Map<String, String> {
                    val map = HashMap<String, String>()
                    map["email"] = userEmail.text.toString()
                    // The type field tells the shared endpoint this is a recovery, where
                    // LoginActivity sends login together with a password.
                    map["type"] = "recover"
                    return map
                }

                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["Content-Type"] = "application/x-www-form-urlencoded"
                    return params
                }
            }
            // Waits 15000 ms and makes zero retries, so a slow server reaches the ErrorListener
            // once; a timeout is not a NetworkError there, so it is shown as a server error.
            stringRequest.retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.addToRequestQueue(stringRequest)
        } else {
            userEmail.requestFocus()
            userEmail.error = "The field is required!"
        }
    }

    /**
     * The OK button has an empty listener because AlertDialog buttons close the dialog by
     * themselves.
     */
    fun alertDialog(title: String, msg: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }
}
