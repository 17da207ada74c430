/*
 * Shows a full-screen splash image on a solid background, then opens WebShellActivity, passing on
 * two extras, and finishes. go() is posted twice, at MIN_SHOW and MAX_SHOW. The jumped flag
 * ensures only the first call that runs after MIN_SHOW has passed does the jump. onDestroy clears
 * the handler queue, so pending calls never run after the activity is gone.
 */
package com.pelbevik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 原生闪屏：显示 drawable/splash_light，随后跳转 WebShellActivity。
 */
public class SplashActivity extends Activity {
    private static final String TAG = "Splash";
    private static final long MIN_SHOW = 800;          // 至少显一下(别闪一下就没, 像 bug)
    private static final long MAX_SHOW = 1500;         // 这个时间后无论如何跳走
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set at creation and compared in go() to enforce MIN_SHOW.
     */
    private long startAt;
    /**
     * Makes go() act once even though it is posted more than once.
     */
    private boolean jumped = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        startAt = System.currentTimeMillis();

        darkWindow(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#05060B"));
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);  // 全屏满显
        iv.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // 图加载失败时隐藏 ImageView，只留底色
        try {
            // If the image is missing or fails to load, the view is hidden and only the background
            // color shows.
            Drawable bg = getResources().getDrawable(R.drawable.splash_light);
            if (bg != null) iv.setImageDrawable(bg);
            else { iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE); iv.setVisibility(View.GONE); }
        } catch (Throwable t) {
            Log.w(TAG, "splash.png load failed: " + t.getMessage());
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setVisibility(View.GONE);
        }
        root.addView(iv);
        setContentView(root);

        Log.i(TAG, "splash shown (image=" + (iv.getDrawable() != null) + ")");

        // MIN_SHOW 后 go, MAX_SHOW 兜底 fallback
        ui.postDelayed(this::go, MIN_SHOW);
        // Second post; once jumped is set, this call returns at once.
        ui.postDelayed(this::go, MAX_SHOW);
    }

    /** 无标题、深色状态栏与导航栏；各页在 setContentView 之前调用 */
    static void darkWindow(Activity a) {
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = a.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.parseColor("#05060B"));
        w.setNavigationBarColor(Color.parseColor("#05060B"));
    }

    private void go() {
        if (jumped) return;
        long e = System.currentTimeMillis() - startAt;
        if (e < MIN_SHOW) {
            // Guards against a callback that runs early, e.g. at 790 ms elapsed it reposts itself
            // for the remaining 10 ms.
            ui.postDelayed(this::go, MIN_SHOW - e);
            return;
        }
        // Set before starting, so a failed jump is never retried by the second posted call.
        jumped = true;
        try {
            Intent it = new Intent(this, WebShellActivity.class);
            // 透传 moai_path / moai_conv extras
            Intent src = getIntent();
            if (src != null) {
                String path = src.getStringExtra("moai_path");
                String conv = src.getStringExtra("moai_conv");
                if (path != null) it.putExtra("moai_path", path);
                if (conv != null) it.putExtra("moai_conv", conv);
            }
            // CLEAR_TOP brings an existing WebShellActivity to the front and closes the activities
            // above it instead of stacking a second copy.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        } catch (Throwable t) {
            Log.e(TAG, "jump failed", t);
        }
        // no animation, just finish
        try { overridePendingTransition(0, 0); } catch (Throwable ignore) {}
        // The splash finishes even if the jump failed.
        finish();
    }

    /**
     * Back closes the splash without jumping; onDestroy then removes the pending go() calls.
     */
    @Override public void onBackPressed() { finish(); }
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy(); }
}
