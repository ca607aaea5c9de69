/*
 * Sets up the Places SDK once when the process starts, and registers the application as its own
 * activity lifecycle listener. As a result, every time any of its activities comes to the
 * foreground, all notifications this app has posted are cleared. The other lifecycle callbacks are
 * left empty because the interface requires them.
 */
package com.telvavo.catalapp

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.android.libraries.places.api.Places

class MyApplication: Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        // The Places key comes from the same string resource as the Maps key, so it must be set
        // before any Places client is created.
        Places.initialize(applicationContext, getString(R.string.google_maps_key))

        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity?) {
        // cancelAll removes only this app's own notifications from the status bar.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }
}
