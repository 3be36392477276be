/*
 * Posts the selected promotion hash and the typed email as form fields, pulling both from the
 * given dialog fragment only when Volley asks for the parameters.
 */
package track.coonnecta.client

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SendEmailRequest(url: String,  private val mregister: DialogWithFragmentRegister, listener: Response.Listener<String>, errorlistener: Response.ErrorListener):
    StringRequest(Request.Method.POST, url, listener, errorlistener)
{

    override fun getParams():MutableMap<String, String>{
        val params = HashMap<String, String>()

        // sendEmail queues this request only after hash is set, so the field holds that hash.
        params["hash"] = mregister.hash.toString()
        params["email"] = mregister.userEmail.text.toString()

        return params
    }

    @Throws(AuthFailureError:: class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()

        // Matches the form encoding of the map returned by getParams.
        headers["Content-Type"] = "application/x-www-form-urlencoded"
        return headers
    }
}
