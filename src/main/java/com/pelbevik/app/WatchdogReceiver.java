/*
 * Keeps NotifyService running by means of a repeating inexact alarm. schedule registers a
 * broadcast PendingIntent aimed at this receiver every fifteen minutes of elapsed real time, and
 * each delivery to onReceive starts the service again, as a foreground service on Android 8 and
 * later.
 */
package com.pelbevik.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * 看门狗：重复闹钟定时把 NotifyService 再拉起来（服务被杀时兜底）。
 */
public class WatchdogReceiver extends BroadcastReceiver {

    private static final String TAG = "Watchdog";
    static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated schedule
        // calls replace the alarm rather than stacking alarms; FLAG_IMMUTABLE is added from API
        // 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, WatchdogReceiver.class), flags);
        // ELAPSED_REALTIME_WAKEUP counts through deep sleep and wakes the device; the first tick
        // comes one interval from now, not immediately.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
        Log.i(TAG, "scheduled every " + INTERVAL + "ms");
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.i(TAG, "tick, restart NotifyService");
        try {
            Intent s = new Intent(ctx, NotifyService.class);
            // From API 26 a background start must use startForegroundService, after which the
            // service has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(s);
            else ctx.startService(s);
        } catch (Throwable t) {
            // A refused start is only logged; the next tick tries again.
            Log.e(TAG, "restart failed", t);
        }
    }
}
