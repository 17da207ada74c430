/*
 * Holds at most one push WebSocket at a time and turns each text frame into a system notification
 * through NotificationHelper; pullNow fetches missed events over HTTP and posts them the same way.
 * The socket field and the stopped flag are guarded by the instance lock. start clears stopped and
 * connects; dropped clears socket and schedules a reconnect on a main-thread Handler; stop sets
 * stopped, cancels pending reconnects and closes the socket. HTTP and request are also used by
 * UpdateManager, so both share the server address and Bearer token handling.
 */
package com.pelbevik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 推送长连接：带 access token 连服务端 /ws，每个文本帧是一条事件
 * {"type","title","body","path","conv"}，转成系统通知；断线后延时重连，直到 stop()。
 * pullNow() 补拉错过的事件。
 */
public class WsClient {

    private static final String TAG = "WsClient";
    private static final long RECONNECT_MS = 5000;   // 断线重连间隔
    /**
     * One client shared by all callers; the 30-second ping lets a silently dead connection end in
     * onFailure, which drives reconnection.
     */
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS).build();

    private final Context ctx;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebSocket socket;
    private boolean stopped = false;

    public WsClient(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** 服务端地址：设置项 moai.server（系统属性），默认线上 */
    static String server() {
        // Tests point all traffic at a local server through this property; for example, with
        // moai.server set to a local base URL, connect opens that URL plus "/ws".
        return System.getProperty("moai.server", "https://" + OfflineInterceptor.HOST);
    }

    /** 服务端请求，登录后带上 token */
    static Request request(Context ctx, String path) {
        Request.Builder b = new Request.Builder().url(server() + path);
        String token = AuthStore.getToken(ctx);
        // An empty token means logged out, and the request is sent without an Authorization
        // header.
        if (!token.isEmpty()) b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    public synchronized void start() {
        stopped = false;
        connect();
    }

    private synchronized void connect() {
        // Prevents a second socket, so a reconnect posted earlier does nothing if start() has
        // already connected or stop() has run.
        if (stopped || socket != null) return;
        Log.i(TAG, "connecting " + server() + "/ws");
        socket = HTTP.newWebSocket(request(ctx, "/ws"), new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { Log.i(TAG, "connected"); }
            @Override public void onMessage(WebSocket ws, String text) {
                try { post(new JSONObject(text)); }
                catch (Throwable t) { Log.e(TAG, "bad event: " + text, t); }
            }
            // Answers the server's close with a normal 1000 close so onClosed follows and triggers
            // dropped.
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { dropped(ws, "closed " + code); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { dropped(ws, String.valueOf(t)); }
        });
    }

    /** 连接断了：没 stop 就稍后重连 */
    private synchronized void dropped(WebSocket ws, String why) {
        if (ws != socket) return;   // 旧连接的回调
        socket = null;
        if (stopped) return;
        Log.w(TAG, "dropped (" + why + "), reconnect in " + RECONNECT_MS + "ms");
        // Each failure schedules another attempt, so connect is retried every 5 seconds for as
        // long as connections keep failing and stop() has not been called.
        ui.postDelayed(this::connect, RECONNECT_MS);
    }

    /** 补拉错过的事件 */
    public void pullNow() {
        // Runs asynchronously, and the callbacks run on OkHttp threads; a failed pull is only
        // logged and is not retried.
        HTTP.newCall(request(ctx, "/api/pull")).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { Log.e(TAG, "pull failed", e); }
            @Override public void onResponse(Call call, Response r) {
                // try-with-resources closes the body on every path, including the early return for
                // a non-2xx status.
                try (ResponseBody body = r.body()) {
                    if (!r.isSuccessful()) { Log.e(TAG, "pull: HTTP " + r.code()); return; }
                    JSONArray a = new JSONArray(body.string());
                    // A malformed element throws out of the loop, so the events after it in the
                    // same batch are not posted.
                    for (int i = 0; i < a.length(); i++) post(a.getJSONObject(i));
                    Log.i(TAG, "pulled " + a.length());
                } catch (Throwable t) { Log.e(TAG, "pull failed", t); }
            }
        });
    }

    public synchronized void stop() {
        stopped = true;
        // This handler only carries reconnect posts, so clearing it ensures none scheduled before
        // stop can fire.
        ui.removeCallbacksAndMessages(null);
        // Clearing socket here makes this socket's later onClosed fail the ws == socket check, so
        // dropped ignores it.
        if (socket != null) { socket.close(1000, "stop"); socket = null; }
        Log.i(TAG, "stopped");
    }

    private void post(JSONObject e) {
        NotificationHelper.post(ctx, NotificationHelper.channelFor(str(e, "type")),
                str(e, "title"), str(e, "body"), str(e, "path"), str(e, "conv"));
    }

    /**
     * isNull is true for both an absent key and JSON null, so both give Java null rather than
     * optString's fallback text.
     */
    private static String str(JSONObject o, String k) { return o.isNull(k) ? null : o.optString(k); }
}
