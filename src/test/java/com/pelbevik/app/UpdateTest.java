/*
 * Tests the H5 package update path against a local AppServer, which serves a temporary package
 * directory and whose address is published as the moai.server property. Each test first waits for
 * the silent install of 1.0.1 at startup. It then drops newer zip and patch files into the
 * directory, triggers a check through the bridge, and waits for the resulting toast. After each
 * test every file except the first zip is deleted, so the next startup again sees only 1.0.1. The
 * last test calls BsPatch directly, with both valid and damaged patches.
 */
package com.pelbevik.app;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/** 包目录开始只有 h5-1.0.1.zip：每次应用启动的静默检查都先装上它。 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The names follow the server's patterns, h5-<version>.zip and h5-<from>-<to>.patch, so a
     * check from 1.0.1 finds this patch once the 1.0.2 zip is present.
     */
    private static final String FIRST = "h5-1.0.1.zip", PATCH = "h5-1.0.1-1.0.2.patch";
    private static AppServer server;
    private static File pkgs;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        pkgs = Files.createTempDirectory("pkgs").toFile();
        put(FIRST, res(FIRST));
        server = new AppServer(pkgs);
        // Port 0 lets the OS pick a free port. The returned base address is set as a system
        // property before any test builds an activity.
        System.setProperty("moai.server", server.start(0));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("moai.server");
        server.stop();
    }

    @After
    public void onlyFirstPackage() {
        // Keeping only the first zip restores the starting state, because the test methods and
        // BsPatch's output all write into this directory.
        for (File f : pkgs.listFiles()) if (!f.getName().equals(FIRST)) f.delete();
    }

    private static byte[] res(String name) throws Exception {
        return Files.readAllBytes(Paths.get(UpdateTest.class.getResource("/h5pkg/" + name).toURI()));
    }

    private static File put(String name, byte[] data) throws Exception {
        return Files.write(new File(pkgs, name).toPath(), data).toFile();
    }

    private String served() throws Exception {
        return TestUtil.body(TestUtil.fetch(TestUtil.shell().get(), "https://webapp.example/"));
    }

    private void checkFromBridge(String told) throws Exception {
        // Clearing the toasts stops an earlier toast with the same text from satisfying the wait
        // at once.
        ShadowToast.reset();
        TestUtil.bridge(TestUtil.shell().get()).checkUpdate();
        TestUtil.await(() -> told.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startInstallsZipThenBridgeCheckPatchesItAndSaysNewest() throws Exception {
        // Waiting for 1.0.1 first makes the later check ask from 1.0.1, so the server can offer
        // the 1.0.1-to-1.0.2 patch.
        TestUtil.await(() -> "1.0.1".equals(UpdateManager.installed(app)));
        assertTrue(served().contains("<p>v1.0.1</p>"));

        put("h5-1.0.2.zip", res("h5-1.0.2.zip"));
        put(PATCH, res(PATCH));
        checkFromBridge("已更新到 1.0.2，下次启动生效");
        assertTrue(served().contains("<p>v1.0.2</p>"));
        // A second check finds the installed version equal to the newest zip, so nothing is
        // downloaded.
        checkFromBridge("已是最新版本");
    }

    @Test
    public void corruptPatchKeepsInstalledPackage() throws Exception {
        TestUtil.await(() -> "1.0.1".equals(UpdateManager.installed(app)));
        put("h5-1.0.2.zip", res("h5-1.0.2.zip"));
        byte[] bad = res(PATCH);
        // The first 40 bytes stay intact while bytes 40, 45, 50 and so on are XORed with 0x5A, so
        // the patch is damaged in its body.
        for (int i = 40; i < bad.length; i += 5) bad[i] ^= 0x5A;
        put(PATCH, bad);
        checkFromBridge("更新失败，请稍后重试");
        // The failed update leaves the recorded version and the served page at 1.0.1.
        assertEquals("1.0.1", UpdateManager.installed(app));
        assertTrue(served().contains("<p>v1.0.1</p>"));
    }

    @Test
    public void bsPatchAppliesAndRefusesBadPatches() throws Exception {
        File old = put("old.zip", res(FIRST)), out = new File(pkgs, "out.zip");
        assertTrue(BsPatch.apply(old, put("p", res(PATCH)), out));
        assertArrayEquals(res("h5-1.0.2.zip"), Files.readAllBytes(out.toPath()));

        byte[] badMagic = res(PATCH);
        badMagic[0] = 'X';
        assertFalse(BsPatch.apply(old, put("p", badMagic), out));
        // A rejected patch must leave no partial output file behind.
        assertFalse(out.exists());
        // Dropping the last 30 bytes gives a truncated patch that apply must also reject.
        byte[] cut = Arrays.copyOf(res(PATCH), res(PATCH).length - 30);
        assertFalse(BsPatch.apply(old, put("p", cut), out));
        assertFalse(out.exists());
    }
}
