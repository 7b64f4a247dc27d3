/*
 * Turns each incoming push intent into a call to the subclass's sendNotification, and gives
 * subclasses a helper that posts a tappable notification. onHandleIntent passes the "message"
 * string, which may be null, together with the whole bundle. sendBasicNotification takes a fresh
 * id from a counter shared by every subclass. It uses that id both as the PendingIntent request
 * code and as the notification id, so a new notification does not replace an earlier one.
 */
package com.renleren.common.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the service that receives push messages: hands each message's text ("message" extra)
 * and extras to sendNotification.
 */
public abstract class GoogleCloudMessagingIntentService extends IntentService {

    /**
     * Last id handed out. It is process-wide and starts at 0, so the first notification gets 1.
     */
    private static int notificationId;

    public GoogleCloudMessagingIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an empty bundle has nothing to show, so sendNotification is not called
        // for it.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || extras.isEmpty()) return;
        sendNotification(extras.getString("message"), extras);
    }

    protected abstract void sendNotification(String msg, Bundle extras);

    /**
     * Posts a notification that opens the intent when tapped.
     */
    protected static void sendBasicNotification(Context context, String message, Intent intent, String title, int smallIcon, int color, Bitmap largeIcon) {
        int id;
        synchronized (GoogleCloudMessagingIntentService.class) {
            // The increment reads and then writes the field, so it runs under the class lock:
            // sendBasicNotification is static and can be called from any thread, and two callers
            // could otherwise get the same id.
            id = ++notificationId;
        }
        // A distinct request code keeps each PendingIntent separate. With a shared code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
