/*
 * Builds and posts this app's Android notifications. ensureChannels registers four channels, and
 * the other methods post on them. updateStatusBar replaces the ongoing ID_STATUS notification with
 * a custom layout that shows three counts and a rounded logo, and each count opens
 * WebShellActivity on its own board. post shows ordinary alerts whose ids come from notifIdFor,
 * and channelFor maps an event type string to one of the channels. The decoded logo and the
 * rounded logo are cached in static fields that every caller shares.
 */
package com.pelbevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * 系统通知工具:建通知通道、刷新常驻状态栏(3 个板块任务数 + 品牌 LOGO)、按通道发普通通知。
 * 点击通知前台化 WebShellActivity。
 */
public class NotificationHelper {

    private static final String TAG = "NotifHelper";

    /**
     * Channel ids are the identity of existing channels on the device. Changing one creates a new
     * channel instead of updating the old one.
     */
    public static final String CH_SERVICE  = "moai_status_v3";   // 常驻状态栏
    public static final String CH_MESSAGE  = "moai_message";     // 聊天消息
    public static final String CH_TRADE    = "moai_trade";       // 交易信号
    public static final String CH_SYSTEM   = "moai_system";      // 系统通知
    public static final String GROUP_STATUS = "moai_running";    // 常驻分组
    /**
     * This is the same id NotifyService passes to startForeground, so updateStatusBar replaces
     * that service notification instead of adding another.
     */
    public static final int    ID_STATUS   = 1001;               // 常驻通知 id
    public static final int    ID_MSG_BASE = 2000;               // 普通通知 id 基

    /** 普通通知 id:按 channel+标题散列到 ID_MSG_BASE 起的 200 个槽位,同 channel 同标题原位覆盖。 */
    private static int notifIdFor(String channelId, String title) {
        // The hash covers the channel and title that post passes in. A null part and an empty part
        // give the same key, so they share a slot.
        String s = (channelId == null ? "" : channelId) + "|" + (title == null ? "" : title);
        int h = Math.abs(s.hashCode());
        // This gives ids from 2000 to 2199. For example, a hash of 12345 gives 12345 % 200 = 145,
        // so the id is 2145. A repeated channel and title reuse the id and overwrite the earlier
        // alert, and different titles can also land in the same slot.
        return ID_MSG_BASE + (h % 200);
    }

    /** 建齐所有通知通道(Android 8+)。 */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26, and builder() uses the channel-less constructor below
        // that, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 常驻状态通道
        create(nm, CH_SERVICE, "MOAI 运行状态", NotificationManager.IMPORTANCE_HIGH,
                "常驻状态栏,显示各板块运行中任务数");
        // 消息 / 交易信号:高优先级
        create(nm, CH_MESSAGE,
                "聊天消息", NotificationManager.IMPORTANCE_HIGH, "私聊与群聊消息提醒");
        create(nm, CH_TRADE,
                "交易信号", NotificationManager.IMPORTANCE_HIGH, "自动下单、成交、风控告警");
        // 系统通知:默认优先级
        create(nm, CH_SYSTEM,
                "系统通知", NotificationManager.IMPORTANCE_DEFAULT,
                "账户安全、公告、佣金、广场动态等");
    }

    /**
     * Every channel built here gets DND bypass and public lock-screen visibility, and all but the
     * service channel get badge, vibration and lights. Android keeps a channel's sound, vibration
     * and lights once it exists, so the service channel is built quiet here.
     */
    private static void create(NotificationManager nm, String id, String name, int importance, String desc) {
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setDescription(desc);
        boolean loud = !CH_SERVICE.equals(id); // 常驻通道无声、无震动、无灯、无角标
        if (!loud) ch.setSound(null, null);
        ch.setShowBadge(loud);               // 角标
        ch.enableVibration(loud);            // 震动
        ch.enableLights(loud);               // 指示灯
        ch.setBypassDnd(true);               // 勿扰期间仍提醒
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏显示内容
        nm.createNotificationChannel(ch);
    }

    /** logo bitmap 缓存。 */
    private static Bitmap sLogo, sLogoRound;
    private static int sLogoRoundSize = 0;

    private static Bitmap logo(Context ctx) {
        // The decoded icon is cached for the life of the process. If decoding fails, sLogo stays
        // null and the next call tries again.
        if (sLogo != null) return sLogo;
        try { sLogo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon); }
        catch (Throwable ignored) {}
        return sLogo;
    }

    /** 圆角 logo:居中裁成方形后裁圆角;失败时返回原图。 */
    private static Bitmap roundLogo(Context ctx, int size) {
        // The cache matches on the pixel size that was stored. A call with size <= 0 stores 144,
        // so a later call with 0 does not hit the cache and renders again.
        if (sLogoRound != null && sLogoRoundSize == size) return sLogoRound;
        Bitmap src = logo(ctx);
        if (src == null) return null;
        final int px = size <= 0 ? 144 : size;
        try {
            Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            p.setFilterBitmap(true); p.setDither(true);
            // For example, px = 108 gives a radius of 24.3 px.
            final float radius = px * 0.225f;          // 圆角半径取边长的 22.5%
            android.graphics.Path clip = new android.graphics.Path();
            clip.addRoundRect(new android.graphics.RectF(0, 0, px, px), radius, radius,
                    android.graphics.Path.Direction.CW);
            c.clipPath(clip);
            // 居中裁切 logo(方形)
            int sw = src.getWidth(), sh = src.getHeight(); int s = Math.min(sw, sh);
            // This takes the largest centred square. A 200x150 source gives s = 150, sx = 25 and
            // sy = 0, so the crop (25,0)-(175,150) is scaled to px by px inside the rounded clip.
            int sx = (sw - s) / 2, sy = (sh - s) / 2;
            c.drawBitmap(src, new android.graphics.Rect(sx, sy, sx + s, sy + s),
                    new android.graphics.RectF(0, 0, px, px), p);
            sLogoRound = out; sLogoRoundSize = px;
            return out;
        } catch (Throwable t) { return src; }
    }

    /** 刷新常驻状态栏：3 个数字可点(深链到对应板块) + 品牌 LOGO。 */
    public static void updateStatusBar(Context ctx, int perp, int event, int golden) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // 自定义布局：3 个数字 + 品牌 LOGO
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notif_status);
            rv.setTextViewText(R.id.tv_perp, String.valueOf(perp));
            rv.setTextViewText(R.id.tv_event, String.valueOf(event));
            rv.setTextViewText(R.id.tv_golden, String.valueOf(golden));
            try {
                // 36dp is converted to pixels. At density 3.0 this is 108 px.
                int sz = (int) (36 * ctx.getResources().getDisplayMetrics().density); // 36dp
                Bitmap ro = roundLogo(ctx, sz);
                if (ro != null) rv.setImageViewBitmap(R.id.iv_logo, ro);
            } catch (Throwable ignore) {}
            // 每个数字独立点击区(深链到对应板块;board=1/2/3)
            rv.setOnClickPendingIntent(R.id.tv_perp, boardIntent(ctx, 1, "/pages/trade/perp"));
            rv.setOnClickPendingIntent(R.id.tv_event, boardIntent(ctx, 2, "/pages/trade/event"));
            rv.setOnClickPendingIntent(R.id.tv_golden, boardIntent(ctx, 3, "/pages/trade/golden"));
            // The same RemoteViews serves as both the collapsed and the expanded view, so the
            // notification looks the same either way.
            Notification.Builder b = builder(ctx, CH_SERVICE);
            b.setSmallIcon(R.drawable.ic_notif_color)
                    .setCustomContentView(rv)
                    .setCustomBigContentView(rv)
                    .setContentIntent(boardIntent(ctx, 0, null)) // 点其余区 → 不带路径
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setGroup(GROUP_STATUS)
                    .setGroupSummary(false)
                    .setPriority(Notification.PRIORITY_MAX);
            Notification n = b.build();
            // The flags are set on the built notification as well. With ongoing and no-clear, the
            // user cannot dismiss it. With only-alert-once, repeated refreshes under ID_STATUS
            // update it without sounding again.
            n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                    | Notification.FLAG_ONLY_ALERT_ONCE;
            nm.notify(ID_STATUS, n);
        } catch (Throwable t) {
            // Any failure, including a missing layout or view id, is logged and dropped. The
            // status bar then keeps its previous content.
            Log.e(TAG, "updateStatusBar failed", t);
        }
    }

    /** 把 MOAI 品牌 LOGO(原图)设到 RemoteViews。 */
    public static void attachLogo(Context ctx, RemoteViews rv) {
        Bitmap bmp = logo(ctx);
        if (bmp != null) rv.setImageViewBitmap(R.id.iv_logo, bmp);
    }
    /** 对外暴露:MOAI 品牌 LOGO 圆角 bitmap。 */
    public static Bitmap roundLogoPublic(Context ctx, int size) { return roundLogo(ctx, size); }

    /** 板块点击 intent:带 board 编号与可选页面路径,打开 WebShellActivity。 */
    private static PendingIntent boardIntent(Context ctx, int board, String tabPath) {
        Intent open = new Intent(ctx, WebShellActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Board 0, which is the background tap, passes null and so carries no moai_path. Only the
        // board number goes with it.
        if (tabPath != null) open.putExtra("moai_path", tabPath);
        open.putExtra("board", board); // 显式 board 编号(0 / 1 / 2 / 3)
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code, so each refresh keeps that board's intent current.
        return PendingIntent.getActivity(ctx, board + 100, open, flags);
    }

    /**
     * 贴一条系统通知。channelId 决定提醒方式(见 channelFor);
     * path / convKey 随点击 intent 带给 Activity;title/text 直接展示。
     */
    public static void post(Context ctx, String channelId, String title, String text, String path, String convKey) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // 点击 → 前台化主 Activity,带上页面路径与会话 key
            Intent open = new Intent(ctx, WebShellActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (path != null) open.putExtra("moai_path", path);
            if (convKey != null) open.putExtra("moai_conv", convKey);
            // The request code is the notification id, so each alert shown keeps its own path and
            // conversation extras, and an alert that replaces one in place also replaces its intent.
            int id = notifIdFor(channelId, title);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open, flags);

            Notification.Builder b = builder(ctx, channelId);
            b.setSmallIcon(R.drawable.ic_notif_color)
                    .setContentTitle(title != null ? title : "MOAI")
                    .setContentText(text != null ? text : "")
                    .setStyle(new Notification.BigTextStyle().bigText(text != null ? text : ""))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            // Message and trade channels get sound and vibration without default lights. All other
            // channels get DEFAULT_ALL. From Android 8 the channel's own settings govern alerting,
            // and these defaults apply only below that.
            if (isKeyChannel(channelId)) {
                // 声音 + 震动
                b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                // DEFAULT_ALL = 声+震+灯 全走系统
                b.setDefaults(Notification.DEFAULT_ALL);
            }
            // The id comes from the channel and title, not from the text. A new post with the same
            // title on the same channel replaces the earlier one in place.
            nm.notify(id, b.build());
        } catch (Throwable t) {
            Log.e(TAG, "post failed", t);
        }
    }

    /** 关键通道(消息/交易信号)只用声音+震动;其余通道用系统全部默认。 */
    private static boolean isKeyChannel(String channelId) {
        // This returns true only for the message and trade channel ids, and false for null.
        return CH_MESSAGE.equals(channelId) || CH_TRADE.equals(channelId);
    }

    private static Notification.Builder builder(Context ctx, String channelId) {
        // Below API 26 the channel id is dropped, and the notification uses the legacy builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return new Notification.Builder(ctx, channelId);
        return new Notification.Builder(ctx);
    }

    /** type → 通道。未知/空回落 CH_SYSTEM。 */
    public static String channelFor(String type) {
        if (type == null) return CH_SYSTEM;
        // Matching is exact and case-sensitive. Any type string not listed here falls to
        // CH_SYSTEM.
        switch (type) {
            case "im.message":
            case "REDPACKET_IN":
            case "REDPACKET_CLAIMED":
            case "VIP_GIFT_IN":
            case "TRANSFER_IN":
            case "VIP_GIFT_CLAIMED":
                return CH_MESSAGE;
            case "macro.alert":
            case "EVENT_SIGNAL":
            case "GOLDEN_ALERT":
                return CH_TRADE;
            default:
                return CH_SYSTEM;
        }
    }
}
