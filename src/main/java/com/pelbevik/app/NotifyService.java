/*
 * A started foreground service that keeps the ongoing status notification up and owns one
 * WsClient. onCreate registers the channels, enters the foreground with a zeroed status layout
 * under ID_STATUS, and starts the client. Each onStartCommand enters the foreground again and
 * either starts the client or calls pullNow on it. onDestroy stops the client, and onTaskRemoved
 * restarts the service.
 */
package com.pelbevik.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * 常驻前台服务(保活 + 维持 WS)。服务被系统杀会自动重启(START_STICKY)，
 * 任务移除后由 onTaskRemoved 拉起自身。
 */
public class NotifyService extends Service {
    private static final String TAG = "NotifyService";
    private WsClient ws;

    @Override public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The channels must exist before startForegroundInternal builds a notification on
        // CH_SERVICE on API 26+.
        NotificationHelper.ensureChannels(this);
        startForegroundInternal();
        ws = new WsClient(this);
        ws.start();
    }

    private void startForegroundInternal() {
        try {
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, NotificationHelper.CH_SERVICE);
            else b = new Notification.Builder(this);
            // 占位 RemoteViews（3 个数字 + logo）→ 与刷新版布局一致
            try {
                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_status);
                // The counts start at "0". Later updateStatusBar calls post under the same
                // ID_STATUS and replace this placeholder.
                rv.setTextViewText(R.id.tv_perp, "0");
                rv.setTextViewText(R.id.tv_event, "0");
                rv.setTextViewText(R.id.tv_golden, "0");
                Bitmap ro = NotificationHelper.roundLogoPublic(this,
                        (int) (36 * getResources().getDisplayMetrics().density));
                if (ro != null) rv.setImageViewBitmap(R.id.iv_logo, ro);
                b.setCustomContentView(rv);
                b.setCustomBigContentView(rv);
            } catch (Throwable ignore) {}
            b.setSmallIcon(R.drawable.ic_notif_color)
                    .setOngoing(true)
                    .setGroup(NotificationHelper.GROUP_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MAX);
            Notification n = b.build();
            n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+ the service declares the data-sync foreground type.
                startForeground(NotificationHelper.ID_STATUS, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NotificationHelper.ID_STATUS, n);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // 每次启动都重新确认前台状态
        startForegroundInternal();
        // Only one WsClient is kept. Later starts call pullNow on the existing client instead of
        // creating a second one.
        if (ws == null) {
            ws = new WsClient(this);
            ws.start();
        } else {
            ws.pullNow();   // 拉起时补拉一次
        }
        return START_STICKY;   // 被系统杀后自动重启本服务
    }

    @Override public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Nulling the field lets a later onStartCommand in the same instance build a new client.
        if (ws != null) { ws.stop(); ws = null; }
        super.onDestroy();
    }

    /** 用户从最近任务划走 → 拉起自身，常驻不掉。 */
    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved, restarting");
        Intent restart = new Intent(getApplicationContext(), NotifyService.class);
        // On API 26+ this uses startForegroundService, and the onStartCommand above meets its
        // obligation to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(restart); else startService(restart);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The service cannot be bound and is only used in started mode.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
