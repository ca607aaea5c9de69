/*
 * Sends requests to the app's web service through one shared asynchronous client and reports each
 * outcome to an optional callback as a WebServiceResponse holding the parsed body, a success flag
 * and the status code. requestData adds an app_version parameter chosen by build flavor, replaces
 * the client's headers with a bearer Authorization header when a token is available, and then
 * dispatches by HTTP method. device keeps a per-install identifier in private preferences and
 * creates it on first use.
 */
package com.telvavo.catalapp

import android.content.Context
import android.util.Log
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import org.json.JSONObject

object WebServiceController {

    /**
     * Shared by every call; its headers are cleared and set again at the start of each
     * requestData.
     */
    private val asyncHttpClient: AsyncHttpClient = AsyncHttpClient()

    enum class HTTPMethod {
        GET, POST, DELETE, PUT, PATCH
    }

    /**
     * On first call, generates an id with uniqueId and saves it with commit, which writes
     * synchronously, so every later call returns that same stored value.
     */
    fun device(context: Context): String {
        val preferences = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE)
        var device = preferences.getString("device", null)
        if (device == null) {
            device = uniqueId()
            val editor = preferences.edit()
            editor.putString("device", device)
            editor.commit()
        }

        return device
    }

    /**
     * json is a JSONObject, a JSONArray or null, depending on which handler method produced the
     * response.
     */
    data class WebServiceResponse(val json: Any?,
                                  val success: Boolean,
                                  val status: Int)

    fun requestData(context: Context,
                    action: String,
                    method: HTTPMethod = HTTPMethod.GET,
                    params: RequestParams? = null,
                    authorization: String? = null,
                    callback: Callback? = null) {

        /**
         * A caller's own RequestParams object is changed in place and gains app_version.
         */
        val personalizedParams = params ?: RequestParams()
        if (BuildConfig.FLAVOR == "valenciapp") {
            personalizedParams.put("app_version", "V")
        } else {
            personalizedParams.put("app_version", "C")
        }

        this.asyncHttpClient.removeAllHeaders()
        /**
         * An explicit authorization takes precedence over the stored session; if both are null, no
         * Authorization header is sent.
         */
        val userAuth = authorization ?: UserController.userSession(context)
        userAuth?.let {
            this.asyncHttpClient.addHeader("Authorization", "BEARER $userAuth")
        }
        // The service's base URL is a setting; the production service is the default.
        val url = System.getProperty("catalapp.webservice.url", "https://service.example/api/v1/") + action

        Log.d("OB_DEBUG", "Method: $url - ${method.name}")

        val handler = object: JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                callback?.onCompletion(WebServiceResponse(response, true, statusCode))
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                callback?.onCompletion(WebServiceResponse(response, true, statusCode))
            }

            // JSON error bodies are passed on with success false, whatever the status.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                callback?.onCompletion(WebServiceResponse(errorResponse, false, statusCode))
            }

            // A non-JSON body still counts as success when the status is below 400
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                callback?.onCompletion(WebServiceResponse(null, statusCode < 400, statusCode))
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONArray?) {
                callback?.onCompletion(WebServiceResponse(errorResponse, false, statusCode))
            }
        }

        /**
         * The call returns at once; the callback runs later from the handler.
         */
        when(method) {
            HTTPMethod.GET -> asyncHttpClient.get(url, personalizedParams, handler)
            HTTPMethod.POST -> asyncHttpClient.post(url, personalizedParams, handler)
            HTTPMethod.PUT -> asyncHttpClient.put(url, personalizedParams, handler)
            HTTPMethod.DELETE -> asyncHttpClient.delete(url, personalizedParams, handler)
            HTTPMethod.PATCH -> asyncHttpClient.patch(url, personalizedParams, handler)
        }

    }
}
