package com.pelbevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class MoaiApp$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void noop() {
    }

    public static /* synthetic */ ComponentName startForegroundService(MoaiApp rcvr, Intent intent) {
        return rcvr.startForegroundService(intent);
    }

    public static /* synthetic */ int checkSelfPermission(WebShellActivity rcvr, String str) {
        return rcvr.checkSelfPermission(str);
    }

    public static /* synthetic */ Notification.Builder newNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ ComponentName startForegroundService(NotifyService rcvr, Intent intent) {
        return rcvr.startForegroundService(intent);
    }

    public static /* synthetic */ void requestPermissions(WebShellActivity rcvr, String[] strArr, int i) {
        rcvr.requestPermissions(strArr, i);
    }

    public static /* synthetic */ void startForeground(NotifyService rcvr, int i, Notification notification, int i2) {
        rcvr.startForeground(i, notification, i2);
    }
}
