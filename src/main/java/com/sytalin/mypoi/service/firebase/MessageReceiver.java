/*
 * Shows an incoming push message as a system notification that opens MapsActivity, but only when
 * MessageFilter.filter lets it through and the message carries a notification payload.
 */
package com.sytalin.mypoi.service.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageReceiver extends FirebaseMessagingService {

    private final static int REQUEST_CODE = 1;
    /**
     * Every notification is posted under this one ID, so a newer message replaces the one still
     * shown rather than adding another.
     */
    private final static int NOTIFICATION_ID = 6578;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // filter returns false as soon as a language or premium rule blocks a data entry; a
        // message with no data entries passes.
        if(MessageFilter.filter(remoteMessage)) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // data-only messages carry no notification payload
            if (notification != null) {
                showNotifications(notification);
            }
        }
    }

    private void showNotifications(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, MapsActivity.class);
        // With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused for
        // every notification, its extras updated to the latest Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notificationInstance = new NotificationCompat.Builder(this)
                .setContentText(notification.getBody())
                .setContentTitle(notification.getTitle())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notificationInstance);
    }
}
