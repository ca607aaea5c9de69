/*
 * Keeps the signed-in user's state: a session string and a push token are cached in memory and
 * mirrored to shared preferences, along with three boolean flags and the loaded User. Each login
 * path (email and password, Facebook, Google) posts to the web service, stores the returned
 * session, then chains into me to load the user. Loading the user also registers the device push
 * token and subscribes to a city topic. logout reverses all of this and clears the token, session
 * and user, so the setters must be used to keep memory and preferences in step.
 */
package com.telvavo.catalapp

import android.annotation.SuppressLint
import android.content.Context
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.loopj.android.http.RequestParams
import org.json.JSONObject

object UserController {

    /**
     * Null until me succeeds; me uses null to detect the first load, and logout resets it.
     */
    var user: User? = null

    /**
     * In-memory copy of the stored token; null means it has not been read yet or nothing is
     * stored.
     */
    private var _currentFCMToken: String? = null
    /**
     * Reads preferences only while the cached value is null, so if nothing is stored every call
     * reads preferences again.
     */
    fun currentFCMToken(context: Context): String? {
        if (_currentFCMToken == null) {
            _currentFCMToken = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).getString("currentFCMToken", null)
        }

        return _currentFCMToken
    }

    /**
     * commit writes synchronously, so the token is on disk before this returns; the lint warning
     * about preferring apply is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    fun setCurrentFCMToken(context: Context, value: String?) {
        val editor = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).edit()
        if (value == null) {
            editor.remove("currentFCMToken")
        } else {
            editor.putString("currentFCMToken", value)
        }

        editor.commit()
        _currentFCMToken = value
    }

    /**
     * Same caching scheme as the token: null means it is not yet read or absent from preferences.
     */
    private var _userSession: String? = null
    fun userSession(context: Context): String? {
        if (_userSession == null) {
            _userSession = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).getString("userSession", null)
        }

        return _userSession
    }

    /**
     * Passing null removes the key rather than storing null, and logout relies on this to clear
     * the session.
     */
    @SuppressLint("ApplySharedPref")
    fun setUserSession(context: Context, value: String?) {
        val editor = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).edit()

        if (value == null) {
            editor.remove("userSession")
        } else {
            editor.putString("userSession", value)
        }

        editor.commit()
        _userSession = value
    }

    /**
     * These flags are not cached; each call reads preferences and returns false when the key was
     * never written.
     */
    fun policyAccepted(context: Context): Boolean {
        return context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).getBoolean("policyAccepted", false)
    }

    fun setPolicyAccepted(context: Context, value: Boolean) {
        val editor = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).edit()
        editor.putBoolean("policyAccepted", value)
        // apply writes asynchronously, unlike the commit used for session and token.
        editor.apply()
    }

    fun tutorialWatched(context: Context): Boolean {
        return context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).getBoolean("tutorialWatched", false)
    }

    fun setTutorialWatched(context: Context, value: Boolean) {
        val editor = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).edit()
        editor.putBoolean("tutorialWatched", value)
        editor.apply()
    }

    fun newsWatched(context: Context): Boolean {
        return context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).getBoolean("newsWatched", false)
    }

    fun setNewsWatched(context: Context, value: Boolean) {
        val editor = context.getSharedPreferences("com.telvavo.catalapp.prefs", Context.MODE_PRIVATE).edit()
        editor.putBoolean("newsWatched", value)
        editor.apply()
    }

    /**
     * The callback receives null on success and a user-facing message string on failure.
     */
    fun restorePassword(context: Context, email: String, callback: Callback) {
        val requestParams = RequestParams()
        requestParams.put("email", email)

        WebServiceController.requestData(context, "users/restore_password", WebServiceController.HTTPMethod.POST, requestParams, callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    if (arg.success) {
                        callback.onCompletion(null)
                    } else if (arg.json is JSONObject && arg.json.has("error")) {
                        // The server error is nested: for a body like {"error":{"error":"k"}}, the
                        // inner string "k" is passed to getStringResourceByName.
                        val error = (arg.json["error"] as JSONObject).getString("error")

                        callback.onCompletion(getStringResourceByName(context, error))
                    } else {
                        // Covers a failure with no JSON object or without an "error" field.
                        callback.onCompletion(context.getString(R.string.no_server_access))
                    }
                }
            }
        })
    }

    /**
     * On success the session is saved and me is called with the caller's callback, so the caller
     * only hears back after the user has loaded.
     */
    fun log(context: Context, email: String, password: String, callback: Callback) {
        val requestParams = RequestParams()
        requestParams.put("device", WebServiceController.device(context))
        requestParams.put("email", email)
        requestParams.put("password", password)

        WebServiceController.requestData(context, "users/create_session", WebServiceController.HTTPMethod.POST, requestParams, callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    // A successful response without a "session" key falls through to the
                    // no_connection message.
                    if (arg.success && arg.json is JSONObject && arg.json.has("session")) {
                        val session = arg.json["session"] as String

                        setUserSession(context, session)

                        me(context, callback)
                    } else {
                        // Only an unsuccessful 401 maps to invalid_credentials; every other
                        // failure reports no_connection.
                        if (!arg.success && arg.status == 401)
                            callback.onCompletion(context.getString(R.string.invalid_credentials))
                        else {
                            callback.onCompletion(context.getString(R.string.no_connection))
                        }
                    }
                }
            }
        })
    }

    /**
     * The Facebook login follows the same flow as the email login, but every failure, including
     * 401, reports no_connection.
     */
    fun log(context: Context, fbid: String, email: String, name: String, surname: String, callback: Callback) {
        val requestParams = RequestParams()
        requestParams.put("fbid", fbid)
        requestParams.put("email", email)
        requestParams.put("name", name)
        requestParams.put("surname", surname)
        requestParams.put("device", WebServiceController.device(context))

        WebServiceController.requestData(context, "users/log_with_facebook", WebServiceController.HTTPMethod.POST, requestParams, callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    if (arg.success && arg.json is JSONObject && arg.json.has("session")) {
                        val session = arg.json["session"] as String

                        setUserSession(context, session)

                        me(context, callback)
                    } else {
                        callback.onCompletion(context.getString(R.string.no_connection))
                    }
                }
            }
        })
    }

    /**
     * The Google variant also sends the profile photo URL; failures are reported the same way as
     * in the Facebook variant.
     */
    fun log(context: Context, googleId: String, email: String, name: String, surname: String, photoUrl: String, callback: Callback) {
        val requestParams = RequestParams()
        requestParams.put("googleid", googleId)
        requestParams.put("email", email)
        requestParams.put("name", name)
        requestParams.put("surname", surname)
        requestParams.put("photo_url", photoUrl)
        requestParams.put("device", WebServiceController.device(context))

        WebServiceController.requestData(context, "users/log_with_google", WebServiceController.HTTPMethod.POST, requestParams, callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    if (arg.success && arg.json is JSONObject && arg.json.has("session")) {
                        val session = arg.json["session"] as String

                        setUserSession(context, session)

                        me(context, callback)
                    } else {
                        callback.onCompletion(context.getString(R.string.no_connection))
                    }
                }
            }
        })
    }

    /**
     * callback may be null so the user can be refreshed without anyone waiting; on success it
     * receives null.
     */
    fun me(context: Context, callback: Callback?) {
        WebServiceController.requestData(context, "users/me", callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    if (arg.success && arg.json is JSONObject) {
                        // Computed before user is replaced, so a refresh of a loaded user does not
                        // count as first.
                        val firstLogin = user == null
                        user = User(arg.json)

                        // Runs on every successful load, so the token sync below repeats each time
                        // me succeeds.
                        addToken(context)

                        // Subscribe to the city topic only when the user is loaded for the first time
                        if (user?.cityId != null && firstLogin)
                            // The topic name is "city-" followed by the id; for example, cityId 7
                            // gives "city-7".
                            FirebaseMessaging.getInstance().subscribeToTopic("city-" + user?.cityId!!)

                        callback?.onCompletion(null)
                    } else {
                        // Any unsuccessful response, whatever its status, is reported with the
                        // error_404 string.
                        callback?.onCompletion(context.getString(R.string.error_404))
                    }
                }
            }
        })
    }

    /**
     * Signs out of Facebook and Google, unsubscribes from the city topic, removes the token, then
     * clears the local session and user.
     */
    fun logout(context: Context) {
        LoginManager.getInstance().logOut()

        // Google sign-out needs a client, built here with the default sign-in options plus email,
        // and only when an account is signed in.
        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
            val mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
            mGoogleSignInClient.signOut()
        }

        // This must run before user is cleared below, because it needs the city id.
        if (user?.cityId != null)
            FirebaseMessaging.getInstance().unsubscribeFromTopic("city-" + user?.cityId!!)

        // The token is read before it is cleared on the next line; the DELETE request is sent
        // without waiting for its result.
        removeCurrentToken(context, currentFCMToken(context))
        setCurrentFCMToken(context, null)

        setUserSession(context, null)
        user = null
    }

    /**
     * Fetches the device token asynchronously and syncs it with the server only when a user with
     * an id is loaded.
     */
    fun addToken(context: Context) {
        val firebaseInstance = FirebaseInstanceId.getInstance()
        firebaseInstance.instanceId.addOnSuccessListener(OnSuccessListener { instanceIdResult ->
            val deviceToken = instanceIdResult.token

            val currentToken = currentFCMToken(context)

            if (user?.id != null) {
                // When a different token is stored, the old one is deleted first and the new one
                // is posted in the delete callback. For stored "A" and device "B": DELETE
                // users/token/A, then POST "B". The POST follows whatever the delete returns.
                if (currentToken != null && currentToken != deviceToken) {
                    WebServiceController.requestData(context, "users/token/$currentToken", WebServiceController.HTTPMethod.DELETE, callback = object: Callback {
                        override fun onCompletion(arg: Any?) {
                            addToken(context, deviceToken)
                        }
                    })
                } else if (deviceToken != currentToken) {
                    addToken(context, deviceToken)
                }
            }
        })
    }

    /**
     * Does nothing for a null token; the server response is ignored.
     */
    private fun removeCurrentToken(context: Context, currentToken: String?) {
        if (currentToken != null) {
            WebServiceController.requestData(context, "users/token/$currentToken", WebServiceController.HTTPMethod.DELETE, callback = object: Callback {
                override fun onCompletion(arg: Any?) {

                }
            })
        }
    }

    /**
     * Registers the token with the server.
     */
    private fun addToken(context: Context, token: String?) {
        val requestParams = RequestParams()
        requestParams.put("token", token)

        WebServiceController.requestData(context, "users/token", WebServiceController.HTTPMethod.POST, requestParams, callback = object: Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                // The token is stored locally only when the server accepts it, so after a failure
                // the next addToken tries again.
                if (arg.success) {
                    setCurrentFCMToken(context, token)
                    }
                }
            }
        })
    }
}
