/*
 * Gives the page inside a WebView access to native actions through @JavascriptInterface methods.
 * These cover notifications, status-bar counts, login tokens, permission prompts, the clipboard,
 * external links, version and update checks, and closing the splash screen. WebView runs these
 * methods on a background thread, so the ones that start activities, show toasts or run prompts
 * post that work to the main thread with runOnUiThread. Most calls hand off to AuthStore,
 * NotificationHelper, PermissionGuide or UpdateManager. logout both clears the stored tokens and
 * zeros the status counts.
 */
package com.pelbevik.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * WebView <-> 原生 JS Bridge。
 * H5 页面通过它调用原生能力（弹通知/复制/打开外链等）。
 */
public class JsBridge {

    private static final String TAG = "JsBridge";
    private final Activity activity;
    private final WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void notify(String title, String body, String channel, String target) {
        // Any channel other than "message" or "trade", null included, falls back to the system
        // channel.
        String ch = "message".equals(channel) ? NotificationHelper.CH_MESSAGE
                : "trade".equals(channel) ? NotificationHelper.CH_TRADE
                : NotificationHelper.CH_SYSTEM;
        NotificationHelper.post(activity, ch, title, body, target, null);
    }

    @JavascriptInterface
    public void updateStatus(int perp, int event, int golden) {
        NotificationHelper.updateStatusBar(activity, perp, event, golden);
    }

    @JavascriptInterface
    public void setToken(String token, String refresh) {
        AuthStore.setToken(activity, token, refresh);
    }

    /**
     * H5 登录成功后调用，由原生统一发起权限引导。
     * 顺序：先通知权限 → 再后台运行。
     */
    @JavascriptInterface
    public void onLoggedIn() {
        // Posted to the main thread because the permission prompts involve UI.
        activity.runOnUiThread(() ->
                PermissionGuide.askNotifyThenBattery(activity));
    }

    @JavascriptInterface
    public void logout() {
        AuthStore.clear(activity);
        // Resets the three status-bar counts so no figures from the logged-out session stay
        // visible.
        NotificationHelper.updateStatusBar(activity, 0, 0, 0);
    }

    @JavascriptInterface
    public void requestNotifyPermission() {
        PermissionGuide.askNotify(activity);
    }

    @JavascriptInterface
    public void requestBatteryWhitelist() {
        PermissionGuide.askBattery(activity);
    }

    /** 打开权限引导页 */
    @JavascriptInterface
    public void openPermissionGuide() {
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(activity, PermissionGuideActivity.class));
            } catch (Throwable ignore) {}
        });
    }

    /** 返回当前权限授予状态 {notify:bool, battery:bool} */
    @JavascriptInterface
    public String permissionState() {
        boolean n = PermissionGuide.hasNotify(activity);
        boolean b = PermissionGuide.isIgnoringBattery(activity);
        // The JSON is built by hand from two booleans, for example
        // {"notify":true,"battery":false}, and the page has to parse the string itself.
        return "{\"notify\":" + n + ",\"battery\":" + b + "}";
    }

    @JavascriptInterface
    public void copy(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // "moai" is the clip label. Any failure is swallowed, so the page gets neither an
            // error nor the toast.
            cm.setPrimaryClip(ClipData.newPlainText("moai", text));
            toast("已复制");
        } catch (Throwable ignore) {}
    }

    @JavascriptInterface
    public void openUrl(String url) {
        try {
            // If no app can handle the URI, or the URL is null, the exception is swallowed and the
            // call does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignore) {}
    }

    /** 读取原生 APK 的 versionName */
    @JavascriptInterface
    public String appVersion() {
        try {
            android.content.pm.PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // Falls back to "1.0.0" if the package lookup throws.
            return pi.versionName;
        } catch (Throwable ignore) { return "1.0.0"; }
    }

    /** H5 请求检查更新 */
    @JavascriptInterface
    public void checkUpdate() {
        // UpdateManager.check is always called on the main thread.
        activity.runOnUiThread(() -> UpdateManager.check(activity, true));
    }

    /** H5 已就绪：通知原生关闭启动画面 */
    @JavascriptInterface
    public void ready() {
        try {
            // Only a WebShellActivity host has a splash to remove, and any other host ignores the
            // call.
            if (activity instanceof WebShellActivity) {
                ((WebShellActivity) activity).removeSplash();
            }
        } catch (Throwable ignore) {}
    }

    private void toast(String s) {
        activity.runOnUiThread(() -> Toast.makeText(activity, s, Toast.LENGTH_SHORT).show());
    }

    /** H5 判断是否在原生壳里 */
    @JavascriptInterface
    public boolean isNative() { return true; }
}
