/*
 * Robolectric tests covering startup and the shell. They check the notification channels, the
 * started service and the watchdog alarm, the splash hand-off with its extras, URL building and
 * back navigation, copying of the built-in package once per app version, the offline serving
 * rules, the bridge utilities and the API helper pass-through. Each test works on the application
 * Robolectric builds from the manifest.
 */
package com.pelbevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedService removes the start it returns, so successive calls see successive
     * starts and then null.
     */
    private String started() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void appStartMakesChannelsStartsServiceAndWatchdog() throws Exception {
        assertTrue(app instanceof MoaiApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // After MoaiApp.onCreate, four channels exist, and the service channel must be silent and
        // free of vibration.
        assertEquals(4, nm.getNotificationChannels().size());
        NotificationChannel status = nm.getNotificationChannel(NotificationHelper.CH_SERVICE);
        assertNull(status.getSound());
        assertFalse(status.shouldVibrate());
        assertEquals(NotifyService.class.getName(), started());

        // 看门狗闹钟响了，服务再次被拉起
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent and idling the looper delivers the broadcast;
        // onReceive must then queue a fresh NotifyService start.
        assertEquals(WatchdogReceiver.INTERVAL, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotifyService.class.getName(), started());
    }

    @Test
    public void splashOpensShellWithExtrasAndBackStaysPut() throws Exception {
        Intent in = new Intent(app, SplashActivity.class).putExtra("moai_path", "/pages/chat").putExtra("moai_conv", "c1");
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, in).setup().get();
        // 500 ms of looper time is too short, so the shell must not have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(s).getNextStartedActivity());
        Thread.sleep(800);   // 闪屏按真实时钟算最短显示时间
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(WebShellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/pages/chat", next.getStringExtra("moai_path"));
        assertEquals("c1", next.getStringExtra("moai_conv"));
        // The splash finishes itself after starting the shell, so back does not return to it.
        assertTrue(s.isFinishing());

        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back during the splash finishes it; after destroy, the delayed hand-off must not start
        // the shell even once the minimum time has passed.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void shellLoadsPathOpensTappedPathAndGoesBack() {
        Intent in = new Intent(app, WebShellActivity.class).putExtra("moai_path", "/pages/chat").putExtra("moai_conv", "c1");
        ActivityController<WebShellActivity> c = Robolectric.buildActivity(WebShellActivity.class, in).setup();
        WebShellActivity a = c.get();
        ShadowWebView w = shadowOf(a.web);
        // moai_path "/pages/chat" with moai_conv "c1" gives the host URL with conv added as a
        // query parameter.
        assertEquals("https://webapp.example/pages/chat?conv=c1", w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertNotNull(TestUtil.bridge(a));
        // The cover stays visible until the page calls ready().
        assertEquals(View.VISIBLE, a.cover.getVisibility());

        // 通知点击到已在运行的壳
        c.newIntent(new Intent(app, WebShellActivity.class).putExtra("moai_path", "/pages/trade/perp"));
        // The second intent has no moai_conv, so no query is appended.
        assertEquals("https://webapp.example/pages/trade/perp", w.getLastLoadedUrl());

        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        w.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void builtinPackageCopiedOncePerAppVersion() throws Exception {
        // ensure copies the bundled package and writes builtin.ready with versionName#versionCode,
        // for example "1.0.0#1".
        File dir = BuiltinPackage.ensure(app);
        File index = new File(dir, "index.html");
        assertTrue(Files.readString(index.toPath()).contains("MoaiNative"));
        assertEquals("1.0.0#1", Files.readString(new File(dir, "builtin.ready").toPath()));

        // A second ensure with the same version keeps the edited file, which proves the copy ran
        // only once.
        Files.writeString(index.toPath(), "old");
        BuiltinPackage.ensure(app);
        assertEquals("old", Files.readString(index.toPath()));

        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Raising versionCode to 2 changes the marker to "1.0.0#2" and restores the original
        // index.html.
        pi.versionCode = 2;
        BuiltinPackage.ensure(app);
        assertTrue(Files.readString(index.toPath()).contains("MoaiNative"));
        assertEquals("1.0.0#2", Files.readString(new File(dir, "builtin.ready").toPath()));
    }

    @Test
    public void offlineServingFromBuiltinPackage() throws Exception {
        WebShellActivity a = TestUtil.shell().get();
        WebResourceResponse r = TestUtil.fetch(a, "https://webapp.example/");
        assertEquals("text/html", r.getMimeType());
        // HTML is served with "no-store, no-cache", while other assets such as app.css get only
        // "no-cache".
        assertEquals("no-store, no-cache", r.getResponseHeaders().get("Cache-Control"));
        String index = TestUtil.body(r);
        assertTrue(index.contains("MoaiNative"));

        // 前端路由回落到 index.html
        r = TestUtil.fetch(a, "https://webapp.example/pages/trade/perp");
        assertEquals("text/html", r.getMimeType());
        assertEquals(index, TestUtil.body(r));
        // A directory path ending in a slash is served from that directory's index.html as HTML.
        File v = new File(BuiltinPackage.ensure(app), "v1.2");
        v.mkdirs();
        Files.writeString(new File(v, "index.html").toPath(), "v");
        assertEquals("text/html", TestUtil.fetch(a, "https://webapp.example/v1.2/").getMimeType());

        Files.writeString(new File(BuiltinPackage.ensure(app), "app.css").toPath(), "p{}");
        r = TestUtil.fetch(a, "https://webapp.example/app.css");
        assertEquals("text/css", r.getMimeType());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));

        // Missing static files, API paths, the WebSocket path and other hosts all return null and
        // fall through to the network.
        assertNull(TestUtil.fetch(a, "https://webapp.example/static/missing.js"));
        assertNull(TestUtil.fetch(a, "https://webapp.example/api/user"));
        assertNull(TestUtil.fetch(a, "https://webapp.example/ws"));
        assertNull(TestUtil.fetch(a, "https://other.example/index.html"));
    }

    @Test
    public void bridgeUtilities() throws Exception {
        WebShellActivity a = TestUtil.shell().get();
        JsBridge b = TestUtil.bridge(a);
        // copy puts the text on the clipboard and shows a "copied" toast, both visible once the
        // looper idles.
        b.copy("邀请码 42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("邀请码 42", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // openUrl starts an ACTION_VIEW intent with the given URL as its data.
        b.openUrl("https://example.org/x");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());

        assertEquals("1.0.0", b.appVersion());
        assertTrue(b.isNative());
        // ready() hides the cover through removeSplash once the main looper runs.
        b.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.cover.getVisibility());
    }

    @Test
    public void apiOutlinesForward() {
        // Checks that each helper passes its arguments through unchanged: the channel keeps
        // importance 3, the permission request keeps request code 7, and the entry's modification
        // time reads back as set.
        NotificationChannel ch = MoaiApp$$ExternalSyntheticApiModelOutline0.newNotificationChannel("c", "C", 3);
        assertEquals(3, ch.getImportance());
        WebShellActivity a = TestUtil.shell().get();
        MoaiApp$$ExternalSyntheticApiModelOutline0.requestPermissions(a, new String[]{"p"}, 7);
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);

        ZipArchiveEntry e = new ZipArchiveEntry("a");
        FileTime t = FileTime.fromMillis(1_000_000_000L);
        e.setLastModifiedTime(t);
        assertEquals(t, okio.NioSystemFileSystemExternalSyntheticApiModelOutline0.lastModifiedTime(e));
    }
}
