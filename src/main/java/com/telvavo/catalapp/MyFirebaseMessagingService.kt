/*
 * Reacts to push events: a token refresh is registered again, and an incoming message becomes an
 * in-app local broadcast.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        // The new token string is not passed on; only the context is handed over.
        UserController.addToken(applicationContext)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Every message sends the same broadcast with no payload, so receivers have to fetch any
        // details themselves.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("notificationReceived"))
    }
}
