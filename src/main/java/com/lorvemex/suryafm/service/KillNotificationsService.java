/*
 * A bound service with one job: when the user removes the app's task, it clears the track notice
 * and then stops itself.
 */
package com.lorvemex.suryafm.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by MainActivity at start. When the app's task is removed, it clears the notice posted
 * under NOTIFICATION_ID and stops itself.
 */
public class KillNotificationsService extends Service {

    /**
     * Differs from the id 1 of MusicPlayer's foreground notification.
     */
    public static final int NOTIFICATION_ID = 1001;

    public class LocalBinder extends Binder {
        /**
         * Gives whoever holds the binder direct access to the running service object.
         */
        public final KillNotificationsService service = KillNotificationsService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and all of them point at this one service.
        return new LocalBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Looked up here rather than kept in a field, since the service keeps no state between
        // calls. Stopping afterwards means it does not stay alive once the task is gone.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        stopSelf();
    }
}
