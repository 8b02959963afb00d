package com.valrano.videosloucosengracados.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valrano.videosloucosengracados.MainActivity;
import com.valrano.videosloucosengracados.R;

import java.util.Map;

/**
 * The notifications of the push messages; their title and text come from the data's "title" and
 * "message".
 */
public class MyNotification {

    private static final String CHANNEL_ID = "avisos";

    /**
     * Tapping it opens the app.
     */
    public static void Simple(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        show(context, data, intent);
    }

    /**
     * Tapping it opens the store page of the app named by the data's "package".
     */
    public static void AppGoogleStore(Context context, Map<String, String> data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data.get("package")));
        show(context, data, intent);
    }

    private static void show(Context context, Map<String, String> data, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        notificationManager.notify(id, notificationBuilder.build());
    }
}
