/*
 * Tests notification behaviour against a local stub AppServer started once per class, with
 * moai.server pointed at it so WsClient requests reach it. Bridge calls, NotificationHelper and
 * NotifyService are exercised directly. push sends an event through the stub and returns its
 * delivered count, while byTitle, tap, status and count read back the posted notifications, their
 * tap intents and the numbers in the status-bar view. Tests that need a live connection poll
 * server.clients() with TestUtil.await.
 */
package com.pelbevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    private static AppServer server;
    private static String url;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub serves from a fresh temp directory, and its base URL goes into moai.server
        // before any test runs, so WsClient.server() resolves to it.
        server = new AppServer(Files.createTempDirectory("pkg").toFile());
        url = server.start(0);
        System.setProperty("moai.server", url);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Cleared afterwards so later test classes use the default server again.
        System.clearProperty("moai.server");
        server.stop();
    }

    /** 向替身服务端推一条事件，返回送达的连接数 */
    private static String push(String event) throws Exception {
        // Posts the event as JSON with a Bearer header and returns the stub's reply text, for
        // example {"delivered":1}.
        Request req = new Request.Builder().url(url + "/api/push").header("Authorization", "Bearer admin")
                .post(RequestBody.create(event, MediaType.get("application/json"))).build();
        try (Response r = WsClient.HTTP.newCall(req).execute()) { return r.body().string(); }
    }

    private Notification byTitle(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Returns the first notification whose title matches exactly, or null.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /**
     * The intent saved in the PendingIntent is what tapping the notification would start.
     */
    private static Intent tap(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

    /**
     * Applies the status notification's RemoteViews to a real view so its TextViews can be read.
     */
    private View status() { return shadowOf(nm).getNotification(NotificationHelper.ID_STATUS).contentView.apply(app, null); }

    private String count(int id) { return ((TextView) status().findViewById(id)).getText().toString(); }

    @Test
    public void bridgeNotifyAndUpdateStatus() {
        JsBridge b = TestUtil.bridge(TestUtil.shell().get());
        // Type "trade" goes to the trade channel with its path on the tap intent; the unknown type
        // "other" lands in the system channel.
        b.notify("成交", "BTC 买入", "trade", "/pages/trade/perp");
        b.notify("公告", "维护", "other", null);
        Notification n = byTitle("成交");
        assertEquals(NotificationHelper.CH_TRADE, n.getChannelId());
        assertEquals("/pages/trade/perp", tap(n).getStringExtra("moai_path"));
        assertEquals(NotificationHelper.CH_SYSTEM, byTitle("公告").getChannelId());

        // The three counts must appear in the perp, event and golden fields, in that order.
        b.updateStatus(1, 2, 3);
        assertEquals("1", count(R.id.tv_perp));
        assertEquals("2", count(R.id.tv_event));
        assertEquals("3", count(R.id.tv_golden));
    }

    @Test
    public void bridgeLoginStateAndLogout() {
        JsBridge b = TestUtil.bridge(TestUtil.shell().get());
        b.setToken("tok", "ref");
        assertEquals("tok", AuthStore.getToken(app));
        assertEquals("ref", AuthStore.getRefresh(app));
        b.updateStatus(4, 5, 6);
        // logout resets both tokens to empty strings and the status counts to "0".
        b.logout();
        assertEquals("", AuthStore.getToken(app));
        assertEquals("", AuthStore.getRefresh(app));
        assertEquals("0", count(R.id.tv_perp));
        assertEquals("0", count(R.id.tv_golden));
    }

    @Test
    public void statusBarReplacesServiceOneWithCountsLogoAndBoardLinks() {
        NotifyService s = Robolectric.buildService(NotifyService.class).create().get();
        // Creating the service posts the status notification with zero counts.
        assertEquals("0", count(R.id.tv_event));
        NotificationHelper.updateStatusBar(app, 7, 8, 9);
        // updateStatusBar replaces the service's notification rather than adding one, so exactly
        // one remains.
        assertEquals(1, shadowOf(nm).size());
        View v = status();
        assertEquals("8", ((TextView) v.findViewById(R.id.tv_event)).getText().toString());
        // The logo bitmap must be 36 dp converted to pixels, for example 72 px at density 2.0.
        int px = (int) (36 * app.getResources().getDisplayMetrics().density);
        assertEquals(px, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.iv_logo)).getDrawable()).getBitmap().getWidth());
        assertEquals(144, NotificationHelper.roundLogoPublic(app, 0).getWidth());

        // Tapping the golden count starts the shell at /pages/trade/golden with board 3.
        v.findViewById(R.id.tv_golden).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebShellActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/pages/trade/golden", open.getStringExtra("moai_path"));
        assertEquals(3, open.getIntExtra("board", -1));
        s.onDestroy();
    }

    @Test
    public void alertsMapTypeToChannelAndOpenShell() {
        // Null and unrecognised types fall back to the system channel; mixed-case "Im.Message" is
        // not treated like the lowercase type used later.
        assertEquals(NotificationHelper.CH_MESSAGE, NotificationHelper.channelFor("TRANSFER_IN"));
        assertEquals(NotificationHelper.CH_TRADE, NotificationHelper.channelFor("GOLDEN_ALERT"));
        assertEquals(NotificationHelper.CH_SYSTEM, NotificationHelper.channelFor("Im.Message"));
        assertEquals(NotificationHelper.CH_SYSTEM, NotificationHelper.channelFor(null));

        NotificationHelper.post(app, NotificationHelper.CH_TRADE, "信号", "ETH", null, null);
        NotificationHelper.post(app, NotificationHelper.CH_TRADE, "信号", "BTC", "/pages/trade/event", "k1");
        NotificationHelper.post(app, NotificationHelper.CH_SYSTEM, "信号", "公告", null, null);
        // The second trade post replaces the first, so its body "BTC" and its path and conv extras
        // are what remain.
        assertEquals(2, shadowOf(nm).size());   // 同通道同标题原位覆盖
        Notification n = null;
        for (Notification x : shadowOf(nm).getAllNotifications()) if (NotificationHelper.CH_TRADE.equals(x.getChannelId())) n = x;
        assertEquals("BTC", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = tap(n);
        assertEquals(WebShellActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/pages/trade/event", open.getStringExtra("moai_path"));
        assertEquals("k1", open.getStringExtra("moai_conv"));
    }

    @Test
    public void serviceStaysForegroundWithOneClientAndStopsItOnDestroy() throws Exception {
        AuthStore.setToken(app, "tok", null);
        ServiceController<NotifyService> c = Robolectric.buildService(NotifyService.class).create();
        // Creating the service puts it in the foreground under the status notification id and
        // opens one connection; a later startCommand must not open a second.
        assertEquals(NotificationHelper.ID_STATUS, shadowOf(c.get()).getLastForegroundNotificationId());
        assertEquals("0", count(R.id.tv_perp));
        TestUtil.await(() -> server.clients() == 1);
        c.startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(1, server.clients());

        // Clearing the queued starts isolates the restart that onTaskRemoved requests.
        shadowOf(app).clearStartedServices();
        c.get().onTaskRemoved(new Intent());
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the service must close its connection, so the server sees zero clients.
        c.destroy();
        TestUtil.await(() -> server.clients() == 0);
    }

    @Test
    public void pushedEventsBecomeNotificationsReconnectAndPull() throws Exception {
        // 没登录：连接被拒，之后按间隔重连；登录后连上
        ServiceController<NotifyService> c = Robolectric.buildService(NotifyService.class).create();
        // Lets the first, tokenless attempt fail; a later reconnect picks up the token because
        // request reads it on each connect.
        Thread.sleep(300);
        AuthStore.setToken(app, "tok", null);
        TestUtil.await(() -> server.clients() == 1);

        // Delivery to the notification is asynchronous, hence the await on byTitle.
        assertEquals("{\"delivered\":1}", push("{\"type\":\"im.message\",\"title\":\"小王\",\"body\":\"在吗\",\"path\":\"/pages/chat\",\"conv\":\"u42\"}"));
        TestUtil.await(() -> byTitle("小王") != null);
        Notification n = byTitle("小王");
        assertEquals(NotificationHelper.CH_MESSAGE, n.getChannelId());
        assertEquals("/pages/chat", tap(n).getStringExtra("moai_path"));
        assertEquals("u42", tap(n).getStringExtra("moai_conv"));

        // stop 之后不再重连；其间的事件在服务再次启动时补拉
        c.destroy();
        TestUtil.await(() -> server.clients() == 0);
        // With no connection open, delivered is 0; ten seconds of looper time covers two reconnect
        // intervals, and clients still stays 0, showing that stop cancelled reconnects.
        assertEquals("{\"delivered\":0}", push("{\"type\":\"EVENT_SIGNAL\",\"title\":\"信号\",\"body\":\"BTC\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(0, server.clients());
        // The event missed while stopped arrives after the restart, and type EVENT_SIGNAL must map
        // to the trade channel.
        c = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        TestUtil.await(() -> byTitle("信号") != null);
        assertEquals(NotificationHelper.CH_TRADE, byTitle("信号").getChannelId());
        c.destroy();
    }
}
