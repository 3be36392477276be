/*
 * Shows a dialog in which the user picks one of the promotions fetched from the server and enters
 * an email, then posts both to request a new account. onCreateDialog inflates the layout, wires
 * the buttons and spinner, puts a placeholder into the shared categories list and starts
 * getPromotions. getPromotions fills categories and activePromotions in step, so a spinner
 * position maps to a promotion hash, and onItemSelected turns the selection into hash. Save runs
 * sendEmail, which checks the email, the list and hash before queuing a SendEmailRequest that
 * reads hash and userEmail back from this fragment. A successful reply closes the dialog; any
 * other outcome restores the buttons and progress bar for another try.
 */
package track.coonnecta.client

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONObject

class DialogWithFragmentRegister : DialogFragment(), AdapterView.OnItemSelectedListener {
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var pbSending: ProgressBar
    private lateinit var spPromotion: Spinner

    lateinit var userEmail: EditText
    /**
     * Spinner entries, shared by reference with the adapter: index 0 is the placeholder and index
     * i + 1 holds the name of the i-th promotion in the server's array.
     */
    var categories = ArrayList<Any>()
    /**
     * Maps a spinner position to that promotion's hash, keyed by the same i + 1 as categories, so
     * position 0 never has an entry.
     */
    var activePromotions = HashMap<Int, String>()
    /**
     * Hash of the current selection, null for the placeholder or before any selection; sendEmail
     * refuses to send while it is null.
     */
    var hash: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflated without a parent because the view is handed to the builder rather than attached
        // to a container.
        val view = inflater.inflate(R.layout.register_account_dialog, null)

        btnSave = view.findViewById(R.id.btnSave)
        btnCancel = view.findViewById(R.id.btnCancel)
        userEmail = view.findViewById(R.id.itEmail)
        pbSending = view.findViewById(R.id.pb_sending)
        spPromotion = view.findViewById(R.id.spPromotion)

        btnCancel.setOnClickListener {
            dismiss()
        }

        btnSave.setOnClickListener {
            sendEmail()
        }

        spPromotion.onItemSelectedListener = this

        // Index 0 is the placeholder entry; fetched promotions are inserted after it
        categories.add(0, "--- Select a promotion ---")
        // The fetch is asynchronous. Its results are inserted later into the same list that the
        // adapter below wraps, and the adapter is told of them.
        getPromotions()

        // ArrayAdapter keeps the categories list itself, so later inserts appear once
        // notifyDataSetChanged runs; if the fragment has no activity the adapter stays null.
        spPromotion.adapter = activity?.let {
            ArrayAdapter(
                it,
                R.layout.support_simple_spinner_dropdown_item,
                categories
            )
        }


        builder.setView(view)
        return builder.create()
    }

    /**
     * Queues one GET for the active promotions, read as a JSON array of objects with pname and
     * hash. For example, a two-element array [A, B] gives categories [placeholder, A, B] and map
     * keys 1 and 2.
     */
    private fun getPromotions() {
        val queue = VolleySingleton.getInstance(requireContext())

        // Only the map is cleared; categories keeps what it holds, including the placeholder added
        // just before this call.
        activePromotions.clear()

        val responseListener =
            Response.Listener<String> { s ->
                try {
                    val jsonArray = JSONArray(s)

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // Inserting at i + 1 keeps the placeholder at index 0 and the server's
                        // order after it.
                        categories.add(i + 1, jsonObject.getString("pname"))
                        activePromotions[i + 1] = jsonObject.getString("hash")
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                (spPromotion.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
            }

        // After a failed fetch the spinner holds only the placeholder, so sendEmail will reject
        // Save.
        val errorListener =
            Response.ErrorListener { e ->
                if (e is NetworkError) {
                    Toast.makeText(activity, "No internet connection!", Toast.LENGTH_LONG)
                        .show()
                } else {
                    Toast.makeText(activity, "Server error!", Toast.LENGTH_LONG).show()
                }
            }

        val request =
            PromotionsRequest("https://click.promo-service.example/activePromotions.php", responseListener, errorListener)
        // A 15-second timeout with zero retries: one failed attempt goes straight to the error
        // listener.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.addToRequestQueue(request)
    }

    /**
     * All three checks run before deciding, so each failing one shows its message; only when all
     * pass are the buttons locked, the progress bar shown and the POST queued.
     */
    fun sendEmail() {
        val queue = VolleySingleton.getInstance(requireContext())

        var flag = true

        // Only an empty field fails here; a field of spaces passes.
        if (TextUtils.isEmpty(userEmail.text)) {
            userEmail.requestFocus()
            userEmail.error = "The field is required!"
            flag = false
        }

        // The placeholder is always there: only one entry means no promotion came.
        if (categories.size <= 1) {
            userEmail.error = "You need to select a promotion!"
            Toast.makeText(
                activity,
                "There is no promotion available to request new account!",
                Toast.LENGTH_LONG
            ).show()

            flag = false
        }

        // Catches a list that has promotions while the selection is still the placeholder, since
        // position 0 leaves hash null.
        if(hash == null) {
            Toast.makeText(activity, "You need to select a promotion!", Toast.LENGTH_LONG).show()
            flag = false
        }

        if (flag) {
            pbSending.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE

            // Save and Cancel are disabled while the request is in flight; any answer enables
            // them again.
            btnSave.isEnabled = false
            btnCancel.isEnabled = false

            // Expects a JSON object with an integer success and a string msg; success 1 closes the
            // dialog, any other value leaves it open with the buttons enabled.
            val responseListener =
                Response.Listener<String> { s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val success = jsonObject.getInt("success")
                        val msg = jsonObject.getString("msg")

                        if (success == 1) {

                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                            // The confirmation is a separate AlertDialog, so it remains shown
                            // after dismiss() closes this one.
                            alertDialog("New membership request", msg)

                            btnSave.isEnabled = false
                            btnSave.isClickable = false
                            btnSave.visibility = View.INVISIBLE
                            userEmail.setText("")

                            dismiss()
                        } else {
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG)
                                .show()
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
                        e.printStackTrace()
                    }
                }

            val errorListener =
                Response.ErrorListener { e ->
                    pbSending.visibility = View.INVISIBLE
                    btnSave.visibility = View.VISIBLE
                    btnSave.isEnabled = true
                    btnCancel.isEnabled = true

                    if (e is NetworkError) {
                        Toast.makeText(activity, "No internet connection!", Toast.LENGTH_LONG)
                            .show()
                    } else {
                        Toast.makeText(activity, "Server error!", Toast.LENGTH_LONG).show()
                    }
                }

            val request =
                SendEmailRequest(
                    "https://backend.promo-service.example/index.php?r=api/send-promotions-link-email",this ,responseListener, errorListener
                )
            request.retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            queue.addToRequestQueue(request)
        }
    }

    /**
     * Shows a modal message whose OK handler does nothing, so pressing OK only closes it.
     */
    fun alertDialog(title: String, msg: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 has no map entry and yields null; the promotions stay choosable.
        hash = activePromotions[position]
    }

    /**
     * Leaves hash as it was when the selection disappears.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    companion object {
        const val TAG = "DialogWithFragmentRegister"
    }
}
