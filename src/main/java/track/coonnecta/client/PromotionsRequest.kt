/*
 * Sends a GET for the promotion list, passing the response body as a string to the given
 * listeners, with a JSON Content-Type header added.
 */
package track.coonnecta.client

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class PromotionsRequest(url: String, listener: Response.Listener<String>, errorlistener: Response.ErrorListener):
    StringRequest(Request.Method.GET, url, listener, errorlistener)
{
    @Throws(AuthFailureError:: class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()

        headers["Content-Type"] = "application/json"
        return headers
    }
}
