/*
 * Robolectric tests of the notification and battery-optimization permission flow, reached through
 * the shell's JS bridge and through the guide activity. Both tests read the same shared state: the
 * application's granted permissions and the power manager's whitelist, which grantAll sets. The
 * first test checks the order: the notification request comes first, the battery settings intent
 * follows only after its result, and a later login with both held asks for nothing. The second
 * test checks the guide's labels, buttons and the refresh on resume.
 */
package com.pelbevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** 系统授权弹窗 */
    private static final String DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Grants made on this application's shadow are what the activities see when they check
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts the app in the state where both steps are done: notifications allowed and the package
     * exempt from battery optimizations.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Runs main-looper work due within the next 500 ms, so effects posted by bridge and click
     * handlers are visible to the assertions that follow.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    @Test
    public void loginAsksNotifyThenBatteryAndSkipsWhatIsHeld() {
        WebShellActivity a = TestUtil.shell().get();
        ShadowActivity sa = shadowOf(a);
        JsBridge b = TestUtil.bridge(a);
        // A fresh Robolectric application holds neither the permission nor the whitelist, so both
        // flags start false.
        assertEquals("{\"notify\":false,\"battery\":false}", b.permissionState());

        b.onLoggedIn();
        idle();
        // The request is kept so that assertSame can later prove the second login made no new
        // request.
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertEquals(PermissionRequestFlow.REQ_NOTIFY, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        assertEquals(DIALOG, sa.getNextStartedActivity().getAction());
        assertNull(sa.getNextStartedActivity());   // 电池要等通知的结果

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric shows no real dialog, so the result is delivered by hand. The grant comes
        // first so that the state read afterwards reports notify as true.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent battery = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The data URI carries this app's package name, which the battery exemption screen needs.
        assertEquals("package:com.pelbevik.app", battery.getDataString());
        assertEquals("{\"notify\":true,\"battery\":false}", b.permissionState());

        grantAll();
        b.onLoggedIn();
        idle();
        // The same request object means no new notification request was made, and an empty queue
        // means no battery intent was started either.
        assertSame(req, sa.getLastRequestedPermission());
        assertNull(sa.getNextStartedActivity());

        // Unlike onLoggedIn, the explicit bridge calls ask again even when the permission is
        // already held.
        b.requestBatteryWhitelist();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sa.getNextStartedActivity().getAction());
        b.requestNotifyPermission();
        assertNotSame(req, sa.getLastRequestedPermission());
        b.openPermissionGuide();
        idle();
        assertEquals(PermissionGuideActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideShowsLiveStateAndEachButtonDoesItsStep() {
        // The brand is set before setup so that the guide builds the brand-specific three-line
        // hint for step 3.
        ShadowBuild.setBrand("vivo");
        ActivityController<PermissionGuideActivity> c = Robolectric.buildActivity(PermissionGuideActivity.class).setup();
        PermissionGuideActivity g = c.get();
        ShadowActivity sg = shadowOf(g);
        TextView s1 = g.findViewById(R.id.step1_state), s2 = g.findViewById(R.id.step2_state);
        assertEquals("未开启", s1.getText().toString());
        assertEquals("未关闭（锁屏后可能收不到）", s2.getText().toString());

        LinearLayout hint = g.findViewById(R.id.step3_hint);
        assertEquals(3, hint.getChildCount());
        assertEquals("vivo / iQOO：", ((TextView) hint.getChildAt(0)).getText().toString());
        // The separators are no-break spaces, so the expected text must contain them exactly.
        assertEquals("设置\u00a0→\u00a0电池\u00a0→\u00a0后台高耗电\u00a0→\u00a0MOAI\u00a0→\u00a0允许",
                ((TextView) hint.getChildAt(1)).getText().toString());

        g.findViewById(R.id.step1_btn).performClick();
        assertEquals(PermissionRequestFlow.REQ_NOTIFY, sg.getLastRequestedPermission().requestCode);
        assertEquals(DIALOG, sg.getNextStartedActivity().getAction());
        g.findViewById(R.id.step2_btn).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sg.getNextStartedActivity().getAction());
        // Step 3 opens the app's own details page in system settings, addressed by its package
        // URI.
        g.findViewById(R.id.step3_btn).performClick();
        Intent detail = sg.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detail.getAction());
        assertEquals("package:com.pelbevik.app", detail.getDataString());

        // 从设置页回来，标签按真实状态刷新；已完成的步骤只提示
        grantAll();
        // Pausing and resuming runs onResume again, which is where the labels are expected to be
        // re-read.
        c.pause().resume();
        assertEquals("已开启", s1.getText().toString());
        assertEquals("已关闭电池优化", s2.getText().toString());
        g.findViewById(R.id.step1_btn).performClick();
        assertEquals("已开启", ShadowToast.getTextOfLatestToast());
        g.findViewById(R.id.step2_btn).performClick();
        assertEquals("已关闭电池优化", ShadowToast.getTextOfLatestToast());
        // Neither click on a finished step started any activity; each only showed a toast.
        assertNull(sg.getNextStartedActivity());

        g.findViewById(R.id.done_btn).performClick();
        assertTrue(g.isFinishing());
    }
}
