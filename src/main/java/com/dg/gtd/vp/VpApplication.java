/*
 * Sets up the application when the process starts: on Android 8.0 (API 26) and later it registers
 * a minimal-importance notification channel for background work.
 */
package com.dg.gtd.vp;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class VpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip the call, and the
        // TargetApi annotation below relies on this guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createBackgroundActivitiesNotificationChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createBackgroundActivitiesNotificationChannel() {
        String name = getString(R.string.channel_name_background_services);
        String description = getString(R.string.channel_name_background_services_desc);
        int importance = NotificationManager.IMPORTANCE_MIN;

        // Notifications must be posted with this same channel ID to appear in this channel.
        NotificationChannel channel = new NotificationChannel("my_channel_bg_activities", name, importance);
        channel.setDescription(description);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
