/*
 * Routes app start-up. After subscribing to the "global" messaging topic, it sends users who have
 * not accepted the privacy policy to PrivacyPolicyActivity. Otherwise it starts Crashlytics and,
 * when a stored session exists, reloads the user before entering. For a user with a Facebook id,
 * the current Facebook token is refreshed if it belongs to that user, and the session is logged
 * out if it belongs to another account. Every other path ends in enterApp, which opens MapActivity
 * or TutorialActivity and finishes the splash.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.google.firebase.messaging.FirebaseMessaging

import io.fabric.sdk.android.Fabric

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initController()
    }

    private fun initController() {
        FirebaseMessaging.getInstance().subscribeToTopic("global")
        if (!UserController.policyAccepted(this@SplashActivity)) {
            startActivity(Intent(this@SplashActivity, PrivacyPolicyActivity::class.java))
            finish()
        } else {
            // Crash reporting is initialised only once the policy has been accepted.
            Fabric.with(this@SplashActivity, Crashlytics())
            if (UserController.userSession(this@SplashActivity) != null) {
                UserController.me(this@SplashActivity, object : Callback {
                    override fun onCompletion(arg: Any?) {
                        if (arg is WebServiceController.WebServiceResponse && arg.success) {
                            if (UserController.user?.facebookId != null && AccessToken.getCurrentAccessToken() != null &&
                                    AccessToken.getCurrentAccessToken()?.userId == UserController.user?.facebookId) {
                                AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                                    override fun OnTokenRefreshed(accessToken: AccessToken) {
                                        enterApp()
                                    }

                                    // A failed refresh ends the session but still lets the user
                                    // into the app, logged out.
                                    override fun OnTokenRefreshFailed(exception: FacebookException) {
                                        UserController.logout(this@SplashActivity)
                                        enterApp()
                                    }
                                })
                            } else {
                                // Reached when the token's userId differs from the loaded user's
                                // facebookId, so the stale session is dropped.
                                if (UserController.user?.facebookId != null &&
                                        AccessToken.getCurrentAccessToken() != null) {
                                    UserController.logout(this@SplashActivity)
                                    enterApp()
                                } else {
                                    enterApp()
                                }
                            }
                        } else {
                            // If the profile request fails, the stored session is kept and the app
                            // is entered anyway.
                            enterApp()
                        }
                    }
                })
            } else {
                // With no session there is nothing to load, so the splash is shown for 300 ms
                // before moving on.
                Handler().postDelayed({
                    enterApp()
                }, 300)
            }
        }
    }

    /**
     * Both branches call finish, so pressing back on the next screen does not return to the
     * splash.
     */
    internal fun enterApp() {
        if (UserController.tutorialWatched(this)) {
            startActivity(Intent(this@SplashActivity, MapActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SplashActivity, TutorialActivity::class.java))
            finish()
        }
    }
}
