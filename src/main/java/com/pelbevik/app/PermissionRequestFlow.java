/*
 * Runs a two-step request sequence: notification permission first, then exemption from battery
 * optimisation. The step field is advanced before each request, so a direct or delayed call to
 * next() moves to the following step, and steps whose permission is already held are skipped. The
 * host activity must forward onRequestPermissionsResult; it posts next() after 400 ms whatever the
 * answer. Below SDK 33 the flow opens settings and posts next() itself after 1200 ms.
 */
package com.pelbevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * 依次请求权限：先通知，再电池优化白名单。
 */
public class PermissionRequestFlow {
    private static final String TAG = "PermFlow";
    /** 通知权限弹窗的 requestCode。 */
    public static final int REQ_NOTIFY = 9101;

    private final Activity act;
    /** 0=等通知 / 1=等电池 / 2=完 */
    private int step = 0;

    public PermissionRequestFlow(Activity act) { this.act = act; }

    public void start() { step = 0; next(); }

    private void next() {
        try {
            // Once step is 2 no case matches, so later calls to next() do nothing until start()
            // resets it.
            switch (step) {
                case 0:
                    step = 1;
                    if (!PermissionGuide.hasNotify(act)) askNotify(); else next();
                    break;
                case 1:
                    step = 2;
                    // This is the last step; nothing waits for its outcome.
                    if (!PermissionGuide.isIgnoringBattery(act)) askBattery();
                    break;
            }
        } catch (Throwable t) { Log.e(TAG, "next failed", t); }
    }

    private void askNotify() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            } else {
                // Android 12 及下: 无运行时系统窗,跳设置让用户手开
                if (!PermissionGuide.hasNotify(act)) {
                    PermissionGuide.openAppNotifySettings(act);
                    // 稍后进入下一步
                    act.getWindow().getDecorView().postDelayed(this::next, 1200);
                } else next();
            }
        } catch (Throwable t) { Log.e(TAG, "askNotify failed", t); next(); }
    }

    private void askBattery() {
        try { PermissionGuide.askBattery(act); } catch (Throwable t) { Log.e(TAG, "askBattery failed", t); }
    }

    /** 处理通知权限弹窗的结果，其他 requestCode 忽略。 */
    public void onRequestPermissionsResult(int reqCode, int[] results) {
        if (reqCode != REQ_NOTIFY) return;
        // An empty results array counts as not granted.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "notify permission granted=" + granted);
        // 允许或拒绝都进入下一步
        act.getWindow().getDecorView().postDelayed(this::next, 400);
    }
}
