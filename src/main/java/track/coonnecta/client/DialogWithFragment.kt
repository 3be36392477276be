/*
 * Shows a dialog with two password fields and posts them through Volley as a form-encoded request,
 * along with an email and an id read from the default shared preferences. onCreateDialog inflates
 * the layout, binds the views and wires both buttons. Save runs changepassword, which validates
 * the fields, disables the buttons and queues the request. The response listener or the error
 * listener then either closes the dialog or restores the controls, so the views must be bound
 * before any click can arrive.
 */
package track.coonnecta.client

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class DialogWithFragment : DialogFragment()
{
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * password is bound to the view with id itEmail. Its text is sent as password, and cpassword's
     * text is sent as new_password.
     */
    internal lateinit var password: EditText
    internal lateinit var cpassword: EditText
    private lateinit var pbSending: ProgressBar


    companion object{
        const val TAG = "DialogWithFragment"
        const val KEY_EMAIL = "email"
        const val KEY_DEVICE = "id"

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(requireContext())

        val inflater: LayoutInflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.reset_password_dialog, null)
        // The preferences are only read later, inside getParams, so the values sent are the ones
        // stored when the request is built.
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(requireContext())


        btnSave = view.findViewById(R.id.btnSave)
        btnCancel = view.findViewById(R.id.btnCancel)
        password = view.findViewById(R.id.itEmail)
        cpassword = view.findViewById(R.id.itConfPassword)
        pbSending = view.findViewById(R.id.pb_sending)

        bindSaveEvent()
        bindCancelEvent()

        builder.setView(view)

        return builder.create()
    }


    private fun bindCancelEvent()
    {
        btnCancel.setOnClickListener { dismiss() }
    }



    private fun bindSaveEvent()
    {
        btnSave.setOnClickListener { changepassword() }
    }




    fun changepassword() {
        val requestQueue = VolleySingleton.getInstance(requireContext())

        // A value of 1 means every check passed; any failed check sets it to 0, and nothing is
        // sent.
        var check = 1

        if (TextUtils.isEmpty(password.text)) {
            password.requestFocus()
            password.error = "The field is required!"
            check = 0
        }

        // An empty second field is only flagged when the first is filled, so at most one
        // required-error is set by these two checks.
        if (check != 0) {
            if (TextUtils.isEmpty(cpassword.text)) {
                cpassword.requestFocus()
                cpassword.error = "The field is required!"
                check = 0
            }
        }

        // This runs even after an empty-field error. For example, with "abc" in the first field
        // and an empty second field, the required-error on cpassword is replaced by this mismatch
        // error, since "" differs from "abc".
        if (cpassword.text.toString() != password.text.toString())
        {
            cpassword.requestFocus()
            cpassword.error = "The passwords does not match"
            check = 0
        }


        if (check != 0)
        {
            pbSending.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            // Save and Cancel stay disabled while the request is in flight.
            btnSave.isEnabled = false
            btnCancel.isEnabled = false

            val stringRequest: StringRequest =

                object : StringRequest(
                    Method.POST,
                    "https://api.example/index.php?r=api/login",
                    Response.Listener { response ->
                        Log.e(TAG, "response: $response")
                        // Parsing sits inside try, so a body that is not JSON, or one missing the
                        // success or msg key, reaches the catch block and restores the controls.
                        try {
                            val jsonObj = JSONObject(response)

                            val result = jsonObj.getInt("success")
                            val message = jsonObj.getString("msg")

                            // A success value of 1 clears both fields and closes the dialog. Any
                            // other value shows msg, keeps the dialog open and clears only the
                            // confirm field.
                            if (result == 1)
                            {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                                cpassword.setText("")
                                password.setText("")
                                dismiss()


                            } else
                            {

                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

                                pbSending.visibility = View.INVISIBLE
                                btnSave.isEnabled = true
                                btnCancel.isEnabled = true

                                password.requestFocus()
                                cpassword.setText("")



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
                    Response.ErrorListener {
                        // Called for Volley failures, including the timeout set below. It
                        // re-enables both buttons before showing a message.
                        pbSending.visibility = View.INVISIBLE
                        btnSave.visibility = View.VISIBLE
                        btnSave.isEnabled = true
                        btnCancel.isEnabled = true
                        // Only a NetworkError gets the connection message; every other failure is
                        // reported as a server error.
                        if (it is NetworkError)
                        {
                            Toast.makeText(
                                requireContext(),
                                "No internet connection!",
                                Toast.LENGTH_LONG
                            ).show()
                        } else
                        {
                            Toast.makeText(requireContext(), "Server error!", Toast.LENGTH_LONG)
                                .show()
                        }


                    }) {

                    override fun getParams(): MutableMap<String, String> {

                        val params = HashMap<String, String>()
                        // Kotlin's toString on a null String gives "null", so if the "email" or
                        // "id" preference is missing, the literal text null is sent.
                        params["email"] = sharedPreferences.getString("email", null).toString()
                        params["password"] = password.text.toString()
                        params["new_password"] = cpassword.text.toString()
                        params["uniqueid"] = sharedPreferences.getString("id", null).toString()
                        params["type"] = "reset-track-app"
                        return params
                    }

                    override fun getHeaders(): MutableMap<String, String> {

                        val headers = HashMap<String, String>()
                        // Declares the body as form-encoded, which matches the key-value map
                        // returned by getParams.
                        headers["Content-Type"] = "application/x-www-form-urlencoded"
                        return headers
                    }
                }
            // The timeout is 15000 ms with 0 retries, so the request gets exactly one attempt
            // before the error listener runs.
            stringRequest.retryPolicy = DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The request is handed to the queue obtained from VolleySingleton. The response and
            // error listeners above run only after this call.
            requestQueue.addToRequestQueue(stringRequest)
        }
    }

}
