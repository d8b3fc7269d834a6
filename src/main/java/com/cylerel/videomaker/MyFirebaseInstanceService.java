/*
 * Receives Firebase Cloud Messaging messages and turns them into a system notification, but only
 * while PreferenceStore reports the app as not started. showNotification builds it from the
 * message's notification title and body, creating the channel first on Android 8.0 and later.
 * Tapping the notification opens HomeActivity with a "notify" extra.
 */
package com.cylerel.videomaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.simbaone.videomaker.R;

public class MyFirebaseInstanceService extends FirebaseMessagingService {
    public MyFirebaseInstanceService() {

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PreferenceStore prefs = new PreferenceStore(this);
        // isStarted defaults to true, so nothing is shown until false has been stored, for example
        // by HomeActivity.onDestroy.
        if (!prefs.isStarted()) {
            showNotification(remoteMessage);
        }
    }

    //shows the received firebase message as a notification
    public void showNotification(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O, and creating one that already exists changes
            // nothing, so this can run on every message.
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Channel Name",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-01");

        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(remoteMessage.getNotification().getTitle());
        builder.setAutoCancel(true);
        builder.setContentText(remoteMessage.getNotification().getBody());
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("notify", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity instead of stacking a new one,
        // and NEW_TASK allows starting an activity from a service context.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        builder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        // With the fixed id 1, each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(1, builder.build());
    }
}
