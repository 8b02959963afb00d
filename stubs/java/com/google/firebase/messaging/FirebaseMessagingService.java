/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which can't be had here: the
 * push service is not rebuilt. Whoever delivers a message or a new token calls these methods.
 */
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
