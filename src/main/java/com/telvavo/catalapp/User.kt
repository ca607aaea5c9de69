/*
 * Holds a user record that can be filled from a JSON object and written back to the server. The
 * constructor copies JSON fields into nullable properties. save builds request parameters from
 * every non-null field, then sends a PUT to "users" when id is set, or a POST to "users/register"
 * when it is not. On success both paths clear password and photoImage. The update path then calls
 * UserController.me before reporting back, while registration reports null; failures report a
 * message string through the same callback.
 */
package com.telvavo.catalapp

import android.content.Context
import android.graphics.Bitmap
import com.loopj.android.http.RequestParams
import org.json.JSONObject

class User(json: JSONObject? = null) {
    var id: Int? = null
    var photo: String? = null
    var name: String? = null
    var surname: String? = null
    var email: String? = null
    var city: String? = null
    var cityId: String? = null
    var facebookId: String? = null
    var promotion: Boolean? = null

    /**
     * password and photoImage are never read from JSON; they are outgoing values only, which save
     * sends and clears after a successful request.
     */
    var password: String? = null
    var photoImage: Bitmap? = null

    /**
     * With a null json every property stays null; note the server keys "city_id" and "fbid" for
     * cityId and facebookId.
     */
    init {
        if (json != null) {
            this.id = json.optIntOrNull("id")
            this.photo = json.optStringOrNull("photo")
            this.name = json.optStringOrNull("name")
            this.surname = json.optStringOrNull("surname")
            this.email = json.optStringOrNull("email")
            this.city = json.optStringOrNull("city")
            this.cityId = json.optStringOrNull("city_id")
            this.facebookId = json.optStringOrNull("fbid")
            this.promotion = json.optBooleanOrNull("promotion")
        }
    }

    fun save(context: Context, callback: Callback) {
        val params = RequestParams()
        // validParams records whether any field was added. id does not count, so a user with only
        // an id set gets the error below and no request is made.
        var validParams = false
        if (this.email != null) {
            params.put("email", this.email!!); validParams = true
        }
        if (this.name != null) {
            params.put("name", this.name!!); validParams = true
        }
        if (this.surname != null) {
            params.put("surname", this.surname!!); validParams = true
        }
        if (this.password != null) {
            params.put("password", this.password!!); validParams = true
        }
        if (this.city != null) {
            params.put("city", this.city!!); validParams = true
        }
        if (this.cityId != null) {
            params.put("city_id", this.cityId!!); validParams = true
        }
        if (this.promotion != null) {
            params.put("promotion", this.promotion!!); validParams = true
        }
        // The bitmap is sent as text under "photo_b64", converted by toBase64.
        if (this.photoImage != null) {
            params.put("photo_b64", this.photoImage!!.toBase64()); validParams = true
        }
        if (!validParams) {
            callback.onCompletion(context.getString(R.string.error)); return
        }

        // id picks the route: a set id updates an existing user, a null id registers a new one.
        if (this.id != null) {
            params.put("id", this.id!!)

            WebServiceController.requestData(context, "users", WebServiceController.HTTPMethod.PUT, params, callback = object: Callback {
                override fun onCompletion(arg: Any?) {
                    // A response of any other type is dropped, and the caller's callback is then
                    // never invoked.
                    if (arg !is WebServiceController.WebServiceResponse) return
                    if (arg.success) {
                        this@User.password = null
                        this@User.photoImage = null
                        // After an update, the caller receives whatever UserController.me reports,
                        // not the PUT response itself.
                        UserController.me(context, object: Callback {
                            override fun onCompletion(arg: Any?) {
                                callback.onCompletion(arg)
                            }
                        })
                    } else if (arg.json is JSONObject && arg.json.has("error")) {
                        // The server's "error" value is used as a string resource name, resolved
                        // by getStringResourceByName.
                        val error = arg.json.getString("error")
                        callback.onCompletion(context.getStringResourceByName(error))
                    } else {
                        // Any failure without an "error" key, including a body that is not a
                        // JSONObject, falls back to no_server_access.
                        callback.onCompletion(context.getString(R.string.no_server_access))
                    }
                }
            })
        } else {
            WebServiceController.requestData(context, "users/register", WebServiceController.HTTPMethod.POST, params, callback = object: Callback {
                override fun onCompletion(arg: Any?) {
                    if (arg !is WebServiceController.WebServiceResponse) return
                    if (arg.success) {
                        this@User.password = null
                        this@User.photoImage = null
                        // Registration signals success with null and failure with a message
                        // string.
                        callback.onCompletion(null)
                    } else if (arg.json is JSONObject && arg.json.has("error")) {
                        val error = arg.json.getString("error")
                        callback.onCompletion(context.getStringResourceByName(error))
                    } else {
                        callback.onCompletion(context.getString(R.string.no_server_access))
                    }
                }
            })
        }
    }
}
