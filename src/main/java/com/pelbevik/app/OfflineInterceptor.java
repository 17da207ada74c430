/*
 * Serves the web app's files from local disk to a WebView. For URLs on HOST that are not /api or
 * /ws, intercept maps the path to a file and returns its bytes with a MIME type from the
 * extension. A null return sends the request to the network. The source directory is chosen once
 * per instance by useUpdated. File contents are cached in memory by relative path, so one instance
 * always serves from the same root.
 */
package com.pelbevik.app;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线包接管:拦 HOST 下的请求,从本地 dist 目录读文件直接返回。
 * 缺失的带扩展名文件回落到 null,由 WebView 走网络。
 */
public class OfflineInterceptor {

    private static final String TAG = "Offline";
    static final String HOST = "webapp.example";

    private final File builtinDir;    // 内置离线包目录
    private final File updatedDir;    // 更新后的离线包目录
    private final boolean useUpdated; // true 读 updated/, 否则读内置包

    // 内存缓存(单文件小于 3MB 才缓存)
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    public OfflineInterceptor(File offlineRoot, File updatedRoot, boolean preferUpdated) {
        this.builtinDir = offlineRoot;
        this.updatedDir = updatedRoot;
        this.useUpdated = preferUpdated;
    }

    /** 拦截判定: 是 HOST 下一切非 /api、非 /ws 的请求. */
    public boolean shouldHandle(Uri u) {
        if (u == null) return false;
        // Host matching ignores case. Other hosts, and URLs with no host, are left to the network.
        if (!HOST.equalsIgnoreCase(u.getHost())) return false;
        String p = u.getPath();
        if (p == null) return false;
        // /api/* 与 WS 走网络;其余一律吃离线包(无扩展名的缺失路径回落 index.html 让前端路由)
        if (p.startsWith("/api/") || p.equals("/ws") || p.startsWith("/ws/")) return false;
        return true;
    }

    /** 返回离线响应;返回 null 表示该走网络(WebView 会用默认 loader). */
    public WebResourceResponse intercept(WebResourceRequest req) {
        Uri u = req.getUrl();
        String p = u.getPath();
        // The site root and an empty path both map to /index.html.
        if (p == null || p.isEmpty() || p.equals("/")) p = "/index.html";

        byte[] body = load(p);
        if (body == null) {
            Log.i(TAG, "miss " + p + " -> network");
            return null;
        }

        Map<String, String> hdrs = new HashMap<>();
        hdrs.put("Access-Control-Allow-Origin", "*");
        boolean noCache = false;
        // The entry page gets no-store, so the WebView always fetches it again. Other files get
        // no-cache, which allows a stored copy after revalidation.
        if (p.endsWith("/") || p.endsWith("/index.html") || p.isEmpty() || p.equals("/")) noCache = true;
        hdrs.put("Cache-Control", noCache ? "no-store, no-cache" : "no-cache");

        // 无扩展名的路径(路由回落 / 目录)给的是 index.html,按 html 类型返回
        return new WebResourceResponse(mime(p.endsWith("/") || p.indexOf('.') < 0 ? "/index.html" : p), null, 200, "OK", hdrs,
                new ByteArrayInputStream(body));
    }

    /** 从 updatedDir 或 builtinDir 读 dist 文件(按 useUpdated 选源). 无扩展名的缺失路径回落 index.html(SPA fallback). */
    private byte[] load(String p) {
        if (p.startsWith("/")) p = p.substring(1);
        // A directory URL serves its index. For example, "/docs/" becomes "docs/index.html".
        if (p.endsWith("/")) p = p + "index.html";

        byte[] hit = cache.get(p);
        if (hit != null) return hit;

        File root = useUpdated ? updatedDir : builtinDir;
        File f = new File(root, p);
        if (!f.exists() || f.isDirectory()) {
            // 缺失文件:有扩展名 → 记日志走网络;无扩展名(深链 / 路由) → 吃 index.html
            if (p.indexOf('.') >= 0) {
                Log.w(TAG, "asset missing: " + p + " (updated=" + useUpdated + ")");
                return null;
            }
            // The fallback is read and cached under the key "index.html", not under the route.
            // Each route miss therefore checks the disk again, but then reuses the cached index
            // bytes.
            p = "index.html";
            hit = cache.get(p);
            if (hit != null) return hit;
            f = new File(root, p);
            // If index.html is missing too, the result is null and the request goes to the
            // network.
            if (!f.exists()) return null;
        }
        try {
            FileInputStream fis = new FileInputStream(f);
            // The buffer is sized to the file's length so reading usually needs no growth. A read
            // loop that ends on a return of <= 0 treats the stream's -1 as end of file.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            fis.close();
            byte[] data = bos.toByteArray();
            // Only files under 3,145,728 bytes are cached. Larger files are read from disk on
            // every request.
            if (data.length < 3 * 1024 * 1024) cache.put(p, data);
            return data;
        } catch (Throwable t) {
            Log.e(TAG, "read " + p + ": " + t.getMessage());
            return null;
        }
    }

    static String mime(String p) {
        // Matching is by lower-cased suffix, so "APP.JS" maps like "app.js". Any unlisted
        // extension, or no extension, gives application/octet-stream.
        String x = p.toLowerCase();
        if (x.endsWith(".html") || x.endsWith(".htm")) return "text/html";
        if (x.endsWith(".js") || x.endsWith(".mjs")) return "application/javascript";
        if (x.endsWith(".css")) return "text/css";
        if (x.endsWith(".json") || x.endsWith(".webmanifest")) return "application/json";
        if (x.endsWith(".png")) return "image/png";
        if (x.endsWith(".jpg") || x.endsWith(".jpeg")) return "image/jpeg";
        if (x.endsWith(".gif")) return "image/gif";
        if (x.endsWith(".svg")) return "image/svg+xml";
        if (x.endsWith(".webp")) return "image/webp";
        if (x.endsWith(".ico")) return "image/x-icon";
        if (x.endsWith(".woff")) return "font/woff";
        if (x.endsWith(".woff2")) return "font/woff2";
        if (x.endsWith(".ttf")) return "font/ttf";
        if (x.endsWith(".otf")) return "font/otf";
        if (x.endsWith(".mp4")) return "video/mp4";
        if (x.endsWith(".mp3")) return "audio/mpeg";
        if (x.endsWith(".wasm")) return "application/wasm";
        if (x.endsWith(".map") || x.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
