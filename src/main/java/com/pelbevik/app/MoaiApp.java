/*
 * On process start, this Application subclass stores itself in MyApp.context, creates the
 * notification channels, starts NotifyService, schedules the watchdog and runs a silent update
 * check. Each step has its own try/catch, so a failure in one is logged and the later steps still
 * run.
 */
package com.pelbevik.app;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.dcloud.application.DCloudApplication;

/**
 * 应用入口。
 * - 初始化通知渠道
 * - 启动 NotifyService 前台保活服务
 */
public class MoaiApp extends DCloudApplication {

    private static final String TAG = "MoaiApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything that reads MyApp.context during the later steps gets this
        // instance.
        MyApp.context = this;
        Log.i(TAG, "onCreate");

        // 1. 初始化通知渠道（Android 8+ 必须）
        try { NotificationHelper.ensureChannels(this); }
        catch (Throwable t) { Log.e(TAG, "ensureChannels failed", t); }

        // 2. 启动通知保活前台服务
        try { startNotifyService(); }
        catch (Throwable t) { Log.e(TAG, "startNotifyService failed", t); }

        // 3. 检查线上版本（静默）
        try { UpdateManager.checkSilently(this); }
        catch (Throwable t) { Log.e(TAG, "update check failed", t); }
    }

    /** 启动通知保活前台服务 + 看门狗 */
    private void startNotifyService() {
        // 启动通知保活前台服务
        try {
            Intent intent = new Intent(this, NotifyService.class);
            // From API 26 a background app must use startForegroundService, and the service then
            // has to call startForeground soon after. Older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startNotifyService failed", t);
        }
        // 看门狗
        try { WatchdogReceiver.schedule(this); }
        catch (Throwable t) { Log.e(TAG, "schedule watchdog failed", t); }
    }
}
