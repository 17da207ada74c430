/*
 * Builds the WebView shell in onCreate. An OfflineInterceptor, given both package directories and
 * whether an update is installed, answers the requests it claims. A JsBridge is exposed as
 * window.MoaiNative, and an image cover sits above the WebView until the page calls ready(), which
 * reaches removeSplash. The first launch and later notification taps both go through load, which
 * turns the moai_path and moai_conv extras into a URL on OfflineInterceptor.HOST. permFlow is
 * assigned by PermissionGuide and only receives permission results forwarded from here.
 */
package com.pelbevik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 主界面：全屏 WebView 加载离线 H5 包（OfflineInterceptor），挂 JS Bridge；
 * H5 调 ready() 之前盖一层启动画面。通知点击带 moai_path / moai_conv 打开对应页面。
 */
public class WebShellActivity extends Activity {

    private static final String TAG = "WebShell";
    /** H5 里访问 bridge 的 window 对象名 */
    static final String BRIDGE = "MoaiNative";

    WebView web;
    View cover;
    /** JsBridge.onLoggedIn 发起的权限流程，授权结果转交给它 */
    PermissionRequestFlow permFlow;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SplashActivity.darkWindow(this);

        // 有已安装的更新包就用它，否则用内置包
        final OfflineInterceptor offline = new OfflineInterceptor(BuiltinPackage.ensure(this),
                UpdateManager.updatedDir(this), UpdateManager.installed(this) != null);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // The H5 app and the injected bridge both depend on JavaScript and DOM storage being
        // enabled.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.addJavascriptInterface(new JsBridge(this, web), BRIDGE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // This callback runs on a WebView worker thread; returning null sends the request
                // to the network, so only URLs the interceptor claims are answered from local
                // files.
                if (offline.shouldHandle(req.getUrl())) return offline.intercept(req);
                return null;
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#05060B"));
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // 启动画面遮罩，等 H5 ready() 再移除
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setBackgroundColor(Color.parseColor("#05060B"));
        // A failing splash image is only logged; the cover still shows its background colour and
        // startup continues.
        try { iv.setImageResource(R.drawable.splash_light); }
        catch (Throwable t) { Log.w(TAG, "splash load failed: " + t.getMessage()); }
        // Kept in a field so removeSplash can hide it later.
        cover = iv;
        root.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // orHome=true, so a launch without moai_path still opens "/".
        load(getIntent(), true);
    }

    /** 通知点击：已在运行的壳打开 intent 带的页面 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the tapped notification's
        // extras, not the original launch intent.
        setIntent(intent);
        // orHome=false: an intent without moai_path leaves the current page as it is.
        load(intent, false);
    }

    /** 打开 moai_path（没有时首页，orHome=false 则不动）；moai_conv 作为 conv 参数交给页面 */
    private void load(Intent it, boolean orHome) {
        String path = it.getStringExtra("moai_path");
        if (path == null && !orHome) return;
        if (path == null) path = "/";
        // A leading slash is added when missing, so "pages/chat" and "/pages/chat" give the same
        // URL; with moai_conv "c1", appendQueryParameter adds an encoded "?conv=c1".
        Uri.Builder u = Uri.parse("https://" + OfflineInterceptor.HOST
                + (path.startsWith("/") ? "" : "/") + path).buildUpon();
        String conv = it.getStringExtra("moai_conv");
        if (conv != null) u.appendQueryParameter("conv", conv);
        String url = u.build().toString();
        Log.i(TAG, "load " + url);
        web.loadUrl(url);
    }

    /** H5 就绪（bridge 线程调用）：移除启动画面 */
    public void removeSplash() {
        // Bridge calls arrive off the UI thread, so the visibility change is posted to it; GONE
        // also removes the cover from layout.
        runOnUiThread(() -> { if (cover != null) cover.setVisibility(View.GONE); });
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        // Every request code is forwarded with its results, and the flow matches the code itself.
        if (permFlow != null) permFlow.onRequestPermissionsResult(reqCode, results);
    }

    /** 返回键：网页能后退就后退，否则关闭 */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed while the activity is still alive, before super.onDestroy.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
