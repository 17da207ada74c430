/*
 * Helpers shared by the tests. They build a fully set-up shell activity and get its JS bridge
 * object. They also ask the shell's WebViewClient for a page as a WebView would, read a response
 * body as UTF-8 text, and poll a condition while driving the main looper.
 */
package com.pelbevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 测试共用：等异步结果、像 WebView 那样向壳的 WebViewClient 要页面。 */
final class TestUtil {
    private TestUtil() {}

    /** 推进主线程并等待条件成立（最多 10 秒） */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Each round advances the main looper by 100 ms and also sleeps 50 ms of real time, so
        // work on other threads can finish and post its results.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static ActivityController<WebShellActivity> shell() { return Robolectric.buildActivity(WebShellActivity.class).setup(); }

    static JsBridge bridge(WebShellActivity a) {
        // Looks up the object registered under BRIDGE; the cast fails if anything other than a
        // JsBridge was registered there.
        return (JsBridge) shadowOf(a.web).getJavascriptInterface(WebShellActivity.BRIDGE);
    }

    /** WebView 请求 url 时壳给出的离线响应；null 即走网络 */
    static WebResourceResponse fetch(WebShellActivity a, String url) {
        Uri u = Uri.parse(url);
        // Calls shouldInterceptRequest directly with a minimal GET main-frame request that has no
        // headers, the same entry point a WebView would use.
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String body(WebResourceResponse r) throws Exception {
        InputStream in = r.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the stream to its end before decoding, so the whole body is returned.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
