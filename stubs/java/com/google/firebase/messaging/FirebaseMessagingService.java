// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service an app extends to
// hear of new tokens and incoming messages. Nothing delivers to it here; tests call it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
