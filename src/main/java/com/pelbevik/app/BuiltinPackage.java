/*
 * Copies the bundled assets/h5 tree into builtin_h5 under the app's files directory and returns
 * that directory. A marker file inside it holds the versionName#versionCode stamp from the last
 * extraction. ensure skips copying when the marker matches the current stamp, and copies over the
 * existing files when the marker is missing or differs. copyAssetDir walks the asset tree
 * recursively and returns the number of files copied. Errors during extraction are logged, and the
 * directory is returned either way.
 */
package com.pelbevik.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 内置 H5 包管理。
 * 首次启动时把 assets/h5/ 的内容解压到 内部存储/builtin_h5/。
 */
public class BuiltinPackage {

    private static final String TAG = "BuiltinPackage";
    private static final String MARK = "builtin.ready";   // 已解压标记

    /** 确保内置包已解压到内部存储，返回目录的 File */
    public static File ensure(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "builtin_h5");
        // 标记里记的是"解压时的 versionName#versionCode"
        File mark = new File(dir, MARK);
        String curStamp = appStamp(ctx);
        if (mark.exists()) {
            String oldStamp = "";
            try {
                // Only the first 64 bytes of the marker are read. A read failure leaves oldStamp
                // empty, so the files are extracted again.
                byte[] tmp = new byte[64]; FileInputStream ms = new FileInputStream(mark);
                int n = ms.read(tmp); ms.close(); if (n > 0) oldStamp = new String(tmp, 0, n, "UTF-8").trim();
            } catch (Throwable ignore) {}
            if (curStamp.equals(oldStamp)) {
                Log.i(TAG, "already extracted (" + curStamp + ")");
                return dir;
            }
            Log.i(TAG, "version changed " + oldStamp + " -> " + curStamp + ", re-extracting");
        }
        Log.i(TAG, "extracting assets/h5 ...");
        long start = System.currentTimeMillis();
        dir.mkdirs();
        try {
            int n = copyAssetDir(ctx, "h5", dir);
            // The marker is written only after copyAssetDir returns without throwing. An
            // extraction that fails partway therefore leaves the marker missing or stale, and the
            // next launch retries.
            try (FileOutputStream ms = new FileOutputStream(mark)) { ms.write(curStamp.getBytes("UTF-8")); ms.flush(); }
            Log.i(TAG, "extracted " + n + " files in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Throwable t) {
            Log.e(TAG, "extract failed", t);
        }
        return dir;
    }

    private static String appStamp(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // If the package lookup throws, the stamp is "unknown", which still matches itself on
            // later launches.
            return pi.versionName + "#" + pi.versionCode;
        } catch (Throwable t) { return "unknown"; }
    }

    // 递归复制 assets/path 到 dest
    private static int copyAssetDir(Context ctx, String path, File dest) throws java.io.IOException {
        String[] list = ctx.getAssets().list(path);
        if (list == null) return 0;
        int count = 0;
        for (String name : list) {
            String childAsset = path + "/" + name;
            String[] sub = ctx.getAssets().list(childAsset);
            File target = new File(dest, name);
            // AssetManager.list returns an empty array for a plain file, so a non-empty listing is
            // what marks an entry as a directory to recurse into.
            if (sub != null && sub.length > 0) {
                target.mkdirs();
                count += copyAssetDir(ctx, childAsset, target);
            } else {
                try (InputStream is = ctx.getAssets().open(childAsset);
                     FileOutputStream os = new FileOutputStream(target)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    os.flush();
                }
                count++;
            }
        }
        return count;
    }
}
