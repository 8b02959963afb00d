/*
 * Receives Firebase Cloud Messaging events. When a message arrives, its data map is sent to a
 * MyNotification builder chosen by its "type" value. When the token is refreshed, the new token
 * and the instance id are registered through Utils.
 */
package com.valrano.videosloucosengracados.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrano.videosloucosengracados.MainActivity;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.lib.MyNotification;
import com.valrano.videosloucosengracados.lib.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with an empty data map is ignored, so no notification is shown.
        if (remoteMessage.getData().size() > 0) {
            try {
                if(remoteMessage.getData().containsKey("type"))
                {
                    String notificationType = remoteMessage.getData().get("type");

                    // "app_google_store" has its own builder. Both "simple" and any unrecognised
                    // type fall through to the simple one.
                    switch (notificationType)
                    {
                        case "app_google_store":
                            MyNotification.AppGoogleStore(this, remoteMessage.getData());
                            break;
                        case "simple":
                        default:
                            MyNotification.Simple(this, remoteMessage.getData());
                            break;
                    }
                }
                else
                {
                    // A payload that has no "type" key is treated as a simple notification.
                    MyNotification.Simple(this, remoteMessage.getData());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_ACTIVITY_CLEAR_TOP brings
        // back an existing MainActivity instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each call replaces the previous notification rather than adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        // Runs whenever Firebase issues a new token and sends it, together with the instance id,
        // to the app's registration helper.
        Utils.userAppRegister(this, token, FirebaseInstanceId.getInstance().getId());
    }
}
