package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannelHelper {
    public static NotificationChannel createAvailabilityChannel(String googlePlayServiceHMS) {
        return new NotificationChannel("com.google.android.gms.availability", googlePlayServiceHMS,
            NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Argument order differs from the NotificationChannel constructor: importance comes first
     * here, last there.
     */
    public static NotificationChannel createChannel(int importance, String channelId, String channelName) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        // Returns null when no channel with this ID has been created.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void noOp() {}

    public static NotificationChannel getFallbackChannel(NotificationManager notificationManager) {
        // Returns null when no channel with this ID has been created.
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
    }
}
