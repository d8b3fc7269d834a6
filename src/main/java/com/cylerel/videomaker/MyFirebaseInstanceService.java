package com.cylerel.videomaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.j;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.u;
import com.simbaone.videomaker.R;

public class MyFirebaseInstanceService extends FirebaseMessagingService {
    public MyFirebaseInstanceService() {

    }


    @Override
    public void p(u remoteMessage) {
        super.p(remoteMessage);
        PreferenceStore prefs = new PreferenceStore(this);
        // START reads as true until a false is stored, which HomeActivity.onDestroy does, so
        // messages arriving before that post no notification.
        if (!prefs.isStarted()) {
            showNotification(remoteMessage);
        }
    }

    //shows the received firebase message as a notification
    public void showNotification(u remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels exist only from Android O on; the builder below uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Channel Name",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        j.e_2 builder = new j.e_2(this, "channel-01");

        builder.v(R.drawable.icon);
        builder.k(remoteMessage.f().c());
        builder.f(true);
        builder.j(remoteMessage.f().a());
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("notify", true);
        // With CLEAR_TOP and SINGLE_TOP a running HomeActivity is brought forward and given the
        // intent rather than a second copy being stacked.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras for each message.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.i(pIntent);
        builder.b().flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(1, builder.b());
    }
}
