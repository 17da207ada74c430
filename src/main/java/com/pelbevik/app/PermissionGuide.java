/*
 * Reports whether notifications can actually be shown and whether the app is exempt from battery
 * optimization, and opens the matching system permission dialog or settings screen. Every entry
 * point catches Throwable and logs it, so a missing settings activity or system service yields
 * false or does nothing instead of crashing. askNotifyThenBattery builds a PermissionRequestFlow.
 * When the activity is a WebShellActivity, it stores the flow in permFlow before calling start(),
 * so that activity's onRequestPermissionsResult can pass grant results back to it.
 */
package com.pelbevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * 权限工具：读通知 / 电池优化的真实状态，发起对应的系统请求或设置页。
 */
public class PermissionGuide {

    private static final String TAG = "PermGuide";

    /** 通知是否真正可用：13+ 要有运行时授权，且应用通知未被关闭。 */
    public static boolean hasNotify(Context ctx) {
        try {
            // On Android 13 (TIRAMISU) and later the runtime POST_NOTIFICATIONS grant is checked
            // first; a missing grant returns false before the NotificationManager is consulted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // areNotificationsEnabled exists only from API 24 (N), so older versions treat any
            // non-null manager as enabled; for example, API 23 with a manager returns true.
            return nm != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled());
        } catch (Throwable t) { Log.e(TAG, "hasNotify failed", t); return false; }
    }

    /** 是否已在电池优化白名单。 */
    public static boolean isIgnoringBattery(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager counts as not exempted.
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { Log.e(TAG, "isIgnoringBattery failed", t); return false; }
    }

    /** 请求通知权限：13+ 弹系统窗，以下跳应用通知设置页。 */
    public static void askNotify(Activity act) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The answer comes back through the activity's onRequestPermissionsResult tagged
                // with PermissionRequestFlow.REQ_NOTIFY, which lets the flow recognise it.
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PermissionRequestFlow.REQ_NOTIFY);
            } else {
                // Below 13 there is no runtime permission to request, so the user is sent to the
                // per-app notification settings instead.
                openAppNotifySettings(act);
            }
        } catch (Throwable t) { Log.e(TAG, "askNotify failed", t); }
    }

    /** 请求忽略电池优化；不支持时退到电池优化列表。 */
    public static void askBattery(Activity act) {
        try {
            // The "package:" URI names this app as the one the exemption dialog asks about.
            act.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + act.getPackageName())));
        } catch (Throwable t) {
            Log.e(TAG, "battery request failed, open list", t);
            // Fallback when the direct request cannot be started: the general list, where the user
            // picks the app by hand; a failure here is only logged.
            try { act.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable t2) { Log.e(TAG, "battery settings failed", t2); }
        }
    }

    /** 打开本应用的通知设置页。 */
    public static void openAppNotifySettings(Activity act) {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
            act.startActivity(i);
        } catch (Throwable t) { Log.e(TAG, "openAppNotifySettings failed", t); }
    }

    /** 先通知再电池优化；流程挂到 WebShellActivity 上，由它转交授权结果。 */
    public static void askNotifyThenBattery(Activity act) {
        PermissionRequestFlow flow = new PermissionRequestFlow(act);
        // Any other activity type gets no permFlow link, so its permission results never reach the
        // flow.
        if (act instanceof WebShellActivity) ((WebShellActivity) act).permFlow = flow;
        flow.start();
    }
}
