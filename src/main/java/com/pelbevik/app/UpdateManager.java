/*
 * Updates the offline H5 package on a background thread. It asks the server for the latest
 * version, then fetches either a bsdiff patch against the held zip or the full zip, unpacks it
 * into a temp directory and swaps that into h5_updated. The version string in the "moai_update"
 * preferences is written only after both renames succeed, and WebShellActivity reads installed()
 * and updatedDir() to choose what OfflineInterceptor serves. update is synchronized on the class,
 * so a silent check and a manual check never overlap; anything thrown becomes a log line and, for
 * manual checks, a toast.
 */
package com.pelbevik.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import okhttp3.Response;

/**
 * H5 离线包更新：问服务端最新版本，不同就下载——手里有旧版 zip 且服务端给了补丁就打
 * bsdiff 补丁（BsPatch），否则下整包；解压到 updated 目录并记下版本，
 * 下次打开 WebShellActivity 由 OfflineInterceptor 读新包。任何一步失败都不动已装的包。
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String SP = "moai_update";

    /** 已解压的更新包目录 */
    public static File updatedDir(Context ctx) { return new File(ctx.getFilesDir(), "h5_updated"); }

    /** 已装的更新包版本，没有返回 null（用内置包） */
    public static String installed(Context ctx) {
        // Null means no update has ever been installed.
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("version", null);
    }

    /** 启动时静默检查 */
    public static void checkSilently(Context ctx) { start(ctx.getApplicationContext(), null); }

    /** 检查更新；manual 时用 toast 告诉用户结果 */
    public static void check(Activity act, boolean manual) { start(act.getApplicationContext(), manual ? act : null); }

    /**
     * Runs on a named background thread so network and disk work stay off the UI thread; tell is
     * non-null only for manual checks, and the toast is posted through runOnUiThread because Toast
     * must be shown on the main thread.
     */
    private static void start(Context ctx, Activity tell) {
        new Thread(() -> {
            String msg;
            try { msg = update(ctx); }
            catch (Throwable t) { Log.e(TAG, "update failed", t); msg = "更新失败，请稍后重试"; }
            Log.i(TAG, msg);
            final String m = msg;
            if (tell != null) tell.runOnUiThread(() -> Toast.makeText(tell, m, Toast.LENGTH_SHORT).show());
        }, "moai-update").start();
    }

    /** 一次检查 + 更新，返回结果文案；同一时间只跑一个 */
    private static synchronized String update(Context ctx) throws Exception {
        String cur = installed(ctx);
        // The current version is sent as the from parameter, for example
        // "/api/h5/version?from=1.2", or "from=" when none is installed; a response without a
        // "version" key throws and fails the update.
        JSONObject info = new JSONObject(fetch(ctx, "/api/h5/version?from=" + (cur == null ? "" : cur)).body().string());
        String ver = info.getString("version");
        // cur may be null, and equals(null) is false, so a device with no installed update always
        // proceeds to download.
        if (ver.equals(cur)) return "已是最新版本";

        File dir = ctx.getFilesDir();
        File held = new File(dir, "h5_update.zip");     // 当前版本的 zip，打补丁的底
        File fresh = new File(dir, "h5_update.new");
        // A patch is used only when the server offers one and the previous full zip is still on
        // disk as its base; otherwise the whole zip is downloaded.
        if (!info.isNull("patch") && held.exists()) {
            File patch = new File(dir, "h5_update.patch");
            save(fetch(ctx, info.getString("patch")), patch);
            boolean ok = BsPatch.apply(held, patch, fresh);
            // The patch file is removed whether or not applying it succeeded.
            patch.delete();
            if (!ok) throw new IOException("patch " + cur + " -> " + ver + " failed");
        } else {
            save(fetch(ctx, info.getString("zip")), fresh);
        }
        // Extracting into a temp directory first leaves the live update directory untouched if
        // unzip throws.
        File tmp = new File(dir, "h5_updated.tmp");
        unzip(fresh, tmp);
        File out = updatedDir(ctx);
        delete(out);
        // The new zip becomes the held one so the next patch has the right base; if either rename
        // fails, the exception skips recording the version below.
        if (!tmp.renameTo(out) || !fresh.renameTo(held)) throw new IOException("install " + ver + " failed");
        // commit() writes synchronously, so the new version is stored before the result message is
        // returned.
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString("version", ver).commit();
        return "已更新到 " + ver + "，下次启动生效";
    }

    /**
     * A non-2xx response is closed here and becomes an IOException carrying the code and path; a
     * successful one is returned open, and the caller consumes it (save closes it, and the version
     * check reads it with string()).
     */
    private static Response fetch(Context ctx, String path) throws IOException {
        Response r = WsClient.HTTP.newCall(WsClient.request(ctx, path)).execute();
        if (!r.isSuccessful()) { r.close(); throw new IOException("HTTP " + r.code() + " " + path); }
        return r;
    }

    private static void save(Response r, File f) throws IOException {
        // Both the response and the file stream are closed even when copying throws.
        try (Response res = r; OutputStream out = new FileOutputStream(f)) {
            copy(res.body().byteStream(), out);
        }
    }

    private static void unzip(File zip, File dest) throws IOException {
        delete(dest);
        // The trailing separator makes the prefix check exact: with dest ".../h5_updated.tmp", an
        // entry that resolves to ".../h5_updated.tmpX" fails the startsWith test just as a "../"
        // escape does.
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipFile zf = ZipFile.builder().setFile(zip).get()) {
            for (Enumeration<ZipArchiveEntry> en = zf.getEntries(); en.hasMoreElements(); ) {
                ZipArchiveEntry e = en.nextElement();
                File f = new File(dest, e.getName());
                // Canonical paths resolve "..", so an entry such as "../x" lands outside root and
                // aborts the whole extraction.
                if (!f.getCanonicalPath().startsWith(root)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { f.mkdirs(); continue; }
                // Parent directories are created here because an entry's directory record may be
                // absent or may come after its files.
                f.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(e); OutputStream out = new FileOutputStream(f)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read stops returning data.
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory; for a plain file or a
     * missing path, listFiles returns null and only the final delete runs.
     */
    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}
