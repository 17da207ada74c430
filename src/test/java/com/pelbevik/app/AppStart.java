/*
 * Runs the app end to end inside Robolectric as a single JUnit test that prints what a user would
 * see instead of asserting. The steps follow the app's own order. First the service queued at
 * application start is started, then the launcher SplashActivity, and after a second of looper
 * time the activity the splash started becomes a WebShellActivity. The loaded URL is fetched
 * through the offline interceptor, then the looper runs for moai.wait seconds so push and update
 * work can finish before notifications and the installed H5 version are printed.
 */
package com.pelbevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 应用的启动宿主（不是测试）：在 Robolectric 里像 Android 一样启动应用——
 * Robolectric 按清单建好 MoaiApp 并调用 onCreate，这里启动它要的前台服务和启动器 SplashActivity，
 * 闪屏后打开 WebShellActivity，打印用户看到的内容。
 * 运行：mvn -q test -Dtest=AppStart [-Dmoai.server=http://127.0.0.1:8080] [-Dmoai.wait=秒]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Advances the main looper in 100 ms steps while also sleeping in real time, so posted delays
     * and background threads both make progress; run(1000) is ten rounds.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent svc = shadowOf(app).getNextStartedService();
        // A service is present only if application startup queued one; startCommand(0, 1) delivers
        // flags 0 and start id 1.
        if (svc != null) Robolectric.buildService(NotifyService.class, svc).create().startCommand(0, 1);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("闪屏: " + splash.getClass().getSimpleName());
        run(1000);
        // The intent the splash started keeps its extras, so the shell opens just as it would on a
        // device.
        Intent next = shadowOf(splash).getNextStartedActivity();
        WebShellActivity shell = Robolectric.buildActivity(WebShellActivity.class, next).setup().get();

        String url = shadowOf(shell.web).getLastLoadedUrl();
        System.out.println("WebView 加载: " + url);
        // A null result means the interceptor declined the URL, so the WebView would have gone to
        // the network.
        WebResourceResponse r = TestUtil.fetch(shell, url);
        System.out.println(r == null ? "离线包: 未命中，走网络"
                : "离线包应答: " + r.getStatusCode() + " " + r.getMimeType() + "\n" + TestUtil.body(r));

        // Waits 3 seconds when the property is unset; -Dmoai.wait=10 waits ten.
        run(Long.getLong("moai.wait", 3) * 1000);
        System.out.println("H5 更新包版本: " + UpdateManager.installed(app));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A custom contentView marks the persistent status-bar notification among the others.
            System.out.println("通知 [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE, "")
                    + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT, "")
                    + (n.contentView != null ? "(常驻状态栏)" : ""));
        }
    }
}
