/*
 * Builds and posts the single track notice, which opens MainActivity when tapped. The constructor
 * must run first. It fills the static NotificationManager that both show and the static cancel
 * use, and on Android 8.0 and later it registers the channel the notice is posted on; without that
 * channel the system does not show the notice. Every new helper overwrites the shared manager, and
 * cancel does nothing until one helper has been made.
 */
package com.lorvemex.suryafm.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorvemex.suryafm.MainActivity;
import com.lorvemex.suryafm.R;
import com.lorvemex.suryafm.service.KillNotificationsService;

/**
 * Posts the app's one track notice under KillNotificationsService.NOTIFICATION_ID, so each show
 * replaces it and the kill-notices service can clear it.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "com.lorvemex.suryafm.track";
    private static NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {
        // Keeps the application context, so a helper that outlives a screen holds no activity.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again is allowed, so making several helpers is
            // harmless. The channel takes the radio's name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.radio_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The artist is the notice's title and the track its text. alert is true for the first notice;
     * later ones update it without alerting again. Nothing is posted while the app is exiting, so a
     * late title cannot bring the notice back.
     */
    public void show(String artist, String title, boolean alert) {
        if (MainActivity.isExiting) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        // With both flags set, a running MainActivity is brought forward and reused instead of a
        // second copy stacking on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses NOTIFICATION_ID as the request code, so a later call with the same code and intent
        // gets the same PendingIntent back.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                KillNotificationsService.NOTIFICATION_ID, intent, 0);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(artist)
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_play_notif)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(!alert)
                .build();
        // Posting under the fixed id replaces any earlier notice instead of adding a new one. It
        // is also the id the kill-notices service cancels.
        notificationManager.notify(KillNotificationsService.NOTIFICATION_ID, notification);
    }

    /**
     * Static so callers need no helper, but it can only reach a manager that some constructor
     * stored.
     */
    public static void cancel() {
        if (notificationManager != null) {
            notificationManager.cancel(KillNotificationsService.NOTIFICATION_ID);
        }
    }
}
