/*
 * 替身（stand-in）：应用的服务端（webapp.example）在这里拿不到，这是它在本机 127.0.0.1 上的小替身，
 * 用 okhttp 的 MockWebServer 在一个端口上同时应答 HTTP 和 WebSocket 升级。
 * - /ws：带 token 的 WebSocket，服务端把事件推给它；
 * - POST /api/push：收一条事件 JSON，转发给所有已连接的客户端；没有客户端收下就留给 /api/pull；
 * - GET /api/pull：交出留下的事件，每条只交一次；
 * 以上三个没带 token（Authorization: Bearer …）一律 401。
 * - GET /api/h5/version?from=V：包目录里最新的 h5-<版本>.zip；有 h5-<V>-<最新版>.patch 时一起给出；
 * - GET /api/h5/files/<文件名>：包目录里的文件。
 * 启动：AppServer [端口，默认 8080] [包目录，默认当前目录]
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AppServer extends Dispatcher {

    private static final Pattern ZIP = Pattern.compile("h5-(\\d+(?:\\.\\d+)*)\\.zip");
    private static final String FILES = "/api/h5/files/";

    private final File pkgDir;
    private final MockWebServer server = new MockWebServer();
    private final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
    private final List<String> pending = new ArrayList<>();

    public AppServer(File pkgDir) {
        this.pkgDir = pkgDir;
        server.setDispatcher(this);
    }

    /** 在 127.0.0.1 上启动（port 为 0 时任选），返回基地址 */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException { server.shutdown(); }

    /** 当前连着的 WebSocket 客户端数 */
    public int clients() { return clients.size(); }

    @Override
    public MockResponse dispatch(RecordedRequest req) {
        String path = req.getRequestUrl().encodedPath();
        try {
            if (path.equals("/api/h5/version")) return version(req.getRequestUrl().queryParameter("from"));
            if (path.startsWith(FILES)) return file(path.substring(FILES.length()));
            String auth = req.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 7) {
                return new MockResponse().setResponseCode(401);
            }
            if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Relay());
            if (path.equals("/api/push") && req.getMethod().equals("POST")) return json(push(req.getBody().readUtf8()));
            if (path.equals("/api/pull")) return json(pull());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** 转发给所有客户端，没人收就留给 pull */
    private synchronized String push(String event) {
        int sent = 0;
        for (WebSocket ws : clients) if (ws.send(event)) sent++;
        if (sent == 0) pending.add(event);
        return "{\"delivered\":" + sent + "}";
    }

    private synchronized String pull() {
        String out = "[" + String.join(",", pending) + "]";
        pending.clear();
        return out;
    }

    private MockResponse version(String from) {
        String newest = null;
        String[] names = pkgDir.list();
        for (String n : names == null ? new String[0] : names) {
            Matcher m = ZIP.matcher(n);
            if (m.matches() && (newest == null || compare(m.group(1), newest) > 0)) newest = m.group(1);
        }
        if (newest == null) return new MockResponse().setResponseCode(404);
        String patch = "h5-" + from + "-" + newest + ".patch";
        boolean hasPatch = from != null && !from.isEmpty() && new File(pkgDir, patch).isFile();
        return json("{\"version\":\"" + newest + "\",\"zip\":\"" + FILES + "h5-" + newest + ".zip\",\"patch\":"
                + (hasPatch ? "\"" + FILES + patch + "\"" : "null") + "}");
    }

    private MockResponse file(String name) throws IOException {
        File f = new File(pkgDir, name);
        if (name.contains("/") || !f.isFile()) return new MockResponse().setResponseCode(404);
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
    }

    /** 点分数字版本比较 */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** 一个客户端连接：连上加入，断开移除 */
    private class Relay extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response r) { clients.add(ws); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { clients.remove(ws); ws.close(1000, null); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { clients.remove(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response r) { clients.remove(ws); }
    }

    public static void main(String[] args) throws Exception {
        AppServer s = new AppServer(new File(args.length > 1 ? args[1] : "."));
        System.out.println("AppServer on " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }
}
