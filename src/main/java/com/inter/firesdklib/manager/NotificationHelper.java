/*
 * Posts a single status-bar notification that shows download counts. Each call rebuilds it under
 * the same id, so the newest counts replace the old ones.
 */
package com.inter.firesdklib.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The one status-bar notification that shows how many downloads run and how many completed.
 */
public class NotificationHelper {

    /**
     * A fixed id, so each notify() replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x5d0;
    private static final String CHANNEL_ID = "firesdklib_downloads";

    private static final NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance(Context context) {
        return instance;
    }

    /**
     * Replaces the previous counts in place.
     */
    public void showDownloadProgress(Context context, int downloading, int completed) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O on, a notification must name a channel. Creating a channel that already
        // exists only updates it, so calling this every time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // With downloading 2 and completed 5, the text reads "Downloading: 2  Completed: 5".
        // setOnlyAlertOnce keeps each update from sounding or vibrating again.
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloads")
                .setContentText("Downloading: " + downloading + "  Completed: " + completed)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
