/*
 * Shows a three-step setup screen: notification permission, exemption from battery optimisation,
 * and brand-specific background/autostart instructions. Each button handler asks PermissionGuide
 * whether its step is already done and either shows a toast or opens the matching system request
 * or settings page. refresh() reads the live permission state into the two status labels and runs
 * on create and on every resume, so the labels update when the user comes back from a settings
 * page. The step 3 text is picked from Build brand and manufacturer and rendered line by line into
 * the hint container.
 */
package com.pelbevik.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 首启权限引导：通知、电池优化、厂商后台/自启动设置，
 * 每步状态由真实权限态显示。
 */
public class PermissionGuideActivity extends Activity {

    public static final String EXTRA_FIRST_TIME = "first_time";

    /**
     * Status labels written by refresh(); they stay null until onCreate binds them, which is why
     * onResume checks for null.
     */
    private TextView step1State, step2State;
    private LinearLayout step3Hint;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SplashActivity.darkWindow(this);
        setContentView(R.layout.activity_permission_guide);

        step1State = findViewById(R.id.step1_state);
        step2State = findViewById(R.id.step2_state);
        step3Hint = findViewById(R.id.step3_hint);

        // If notifications are already allowed, only a toast is shown; on SDK 33 and later the
        // request goes through PermissionGuide.askNotify, and earlier releases open the app's
        // notification settings page instead.
        findViewById(R.id.step1_btn).setOnClickListener(v -> {
            if (PermissionGuide.hasNotify(this)) {
                Toast.makeText(this, "已开启", Toast.LENGTH_SHORT).show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionGuide.askNotify(this);
            } else {
                PermissionGuide.openAppNotifySettings(this);
            }
        });

        findViewById(R.id.step2_btn).setOnClickListener(v -> {
            if (PermissionGuide.isIgnoringBattery(this)) {
                Toast.makeText(this, "已关闭电池优化", Toast.LENGTH_SHORT).show();
            } else {
                PermissionGuide.askBattery(this);
            }
        });

        // Step 3 has no readable state, so it always opens the app's system details page.
        findViewById(R.id.step3_btn).setOnClickListener(v -> openAppDetail());

        findViewById(R.id.done_btn).setOnClickListener(v -> finish());

        // 厂商后台/自启动指引，逐行渲染到 #step3_hint
        renderRomHint(step3Hint, romHint());

        // Fills the labels before the first draw; onResume repeats this after each return.
        refresh();
    }

    // 按品牌/厂商返回对应的后台保活设置指引
    private String romHint() {
        // Null fields become empty so the join never contains "null"; lowercasing makes matching
        // case-insensitive on either field, e.g. brand "Foo" and manufacturer "BAR" give
        // "foo|bar".
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String mfr = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String b = (brand + "|" + mfr).toLowerCase();
        // Checks run top to bottom and the first match wins, so a string matching several groups
        // gets the earliest group's text.
        if (b.contains("xiaomi") || b.contains("redmi") || b.contains("poco")
                || b.contains("huawei") || b.contains("honor")
                || b.contains("oppo") || b.contains("realme") || b.contains("oneplus")) {
            return "华为 / 荣耀 / 小米 / OPPO：\n"
                    + "设置 → 电池→ 找到 MOAI → 启动管理 → 关闭「自动管理」→ 全部三个开关（自启动 / 关联启动 / 后台活动）都要打开";
        }
        if (b.contains("vivo") || b.contains("iqoo")) {
            return "vivo / iQOO：\n"
                    + "设置 → 电池 → 后台高耗电 → MOAI → 允许\n"
                    + "i管家 → 应用管理 → 自启动 → MOAI → 打开";
        }
        if (b.contains("meizu")) {
            return "魅族：\n"
                    + "设置 → 应用管理 → MOAI → 权限管理\n"
                    + "→ 后台运行 → 允许\n"
                    + "手机管家 → 权限管理 → 自启动 → MOAI → 允许";
        }
        if (b.contains("samsung")) {
            return "三星：\n"
                    + "设置 → 电池 → 后台使用限制\n"
                    + "→ 从「已休眠的应用」中移除 MOAI\n"
                    + "设置 → 应用 → MOAI → 电池 → 不受限制";
        }
        // Any device matching no group, including one with empty brand and manufacturer, gets this
        // text.
        return "华为 / 荣耀 / 小米 / OPPO：\n"
                + "设置 → 电池→ 找到 MOAI → 启动管理 → 关闭「自动管理」→ 全部三个开关（自启动 / 关联启动 / 后台活动）都要打开";
    }

    /**
     * 厂商指引按行渲染为 TextView：以 "：" / ":" 结尾的行为标题（加粗、14sp），
     * 其余为正文（13sp）；非首行留 8dp 上边距。
     */
    private void renderRomHint(LinearLayout container, String text) {
        if (container == null || text == null) return;
        // Clearing first means a second render replaces the lines instead of appending to them.
        container.removeAllViews();

        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Blank lines are skipped but still count in i, so the top-margin rule uses the
            // original line index, not the count of views added.
            String raw = lines[i] == null ? "" : lines[i].trim();
            if (raw.isEmpty()) continue;

            TextView tv = new TextView(this);

            // 箭头两侧换成不换行空格，避免箭头落在行首/行尾
            String body = raw.replace(" → ", "\u00a0→\u00a0");
            tv.setText(body);

            // Heading detection uses the trimmed text and accepts both the full-width and the
            // ASCII colon.
            boolean isHead = raw.endsWith("：") || raw.endsWith(":");
            tv.setTextSize(isHead ? 14 : 13);
            tv.setTextColor(isHead ? 0xFFE8EEF8 : 0xFFC8D0E0);
            if (isHead) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

            tv.setLineSpacing(dp2px(5), 1.0f);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (i > 0) lp.topMargin = dp2px(8);
            tv.setLayoutParams(lp);

            container.addView(tv);
        }
    }

    /** dp → px */
    private int dp2px(int dp) {
        // Rounds dp times screen density, e.g. density 2.75 turns 8dp into 22px and 5dp into
        // round(13.75) = 14px.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    // 打开本应用的系统详情设置页
    private void openAppDetail() {
        try {
            android.content.Intent i = new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, "无法打开设置，请手动到 设置 → 应用管理 里找 MOAI", Toast.LENGTH_LONG).show();
        }
    }

    private void refresh() {
        boolean notify = PermissionGuide.hasNotify(this);
        step1State.setText(notify ? "已开启" : "未开启");
        step1State.setTextColor(notify ? 0xFF00E676 : 0xFFFF6B6B);

        boolean ignoring = PermissionGuide.isIgnoringBattery(this);
        step2State.setText(ignoring ? "已关闭电池优化" : "未关闭（锁屏后可能收不到）");
        step2State.setTextColor(ignoring ? 0xFF00E676 : 0xFFFF6B6B);
    }

    @Override
    protected void onResume() { super.onResume(); if (step1State != null) refresh(); }
}
