/*
 * Stores an access token and a refresh token in a private preferences file, so both survive
 * restarts. setToken writes only the values that are non-null. The getters return an empty string
 * when nothing is stored, and clear removes both.
 */
package com.pelbevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 登录态存储。
 * WebView 里的 H5 登录后，把 access token 传给原生（JS Bridge）。
 * 存 SharedPreferences，重启也在。
 */
public class AuthStore {

    private static final String SP = "moai_auth";
    private static final String TAG = "AuthStore";

    public static void setToken(Context ctx, String token, String refresh) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit();
        if (token != null) ed.putString("access", token);
        if (refresh != null) ed.putString("refresh", refresh);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getToken called straight after already sees the new token.
        ed.apply();
        // Only the token length is logged, and a null token logs len=0.
        Log.i(TAG, "token updated, len=" + (token != null ? token.length() : 0));
    }

    public static String getToken(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("access", "");
    }

    public static String getRefresh(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("refresh", "");
    }

    public static void clear(Context ctx) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().clear().apply();
        Log.i(TAG, "cleared");
    }
}
