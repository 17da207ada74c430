/*
 * Static helpers that each make exactly one platform call and return its result. They cover
 * starting a foreground service from the application or from NotifyService, checking and
 * requesting a runtime permission on WebShellActivity, creating a notification channel and a
 * channel-bound notification builder, and promoting a service to the foreground with a service
 * type.
 */
package com.pelbevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class MoaiApp$$ExternalSyntheticApiModelOutline0 {
    /**
     * Empty body; it does nothing.
     */
    public static void noop() {
    }

    /**
     * startForegroundService exists only from API 26, so a call needs a version check first.
     */
    public static ComponentName startForegroundService(MoaiApp app, Intent intent) {
        return app.startForegroundService(intent);
    }

    /**
     * Activity.checkSelfPermission and requestPermissions exist only from API 23.
     */
    public static int checkSelfPermission(WebShellActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        // The channel-id constructor of Notification.Builder and NotificationChannel both exist
        // only from API 26.
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(NotifyService service, Intent intent) {
        return service.startForegroundService(intent);
    }

    public static void requestPermissions(WebShellActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * The three-argument startForeground, which takes a foreground service type, exists only from
     * API 29.
     */
    public static void startForeground(NotifyService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
