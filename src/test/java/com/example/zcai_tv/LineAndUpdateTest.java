/*
 * Drives MainActivity's timed line check and update check against files served by SiteStub. Each
 * test writes bodies into a temporary folder as host/path, seeds the "zcai" preferences, and
 * launches the activity. It then advances the main looper with idle and uses waitFor to give
 * background threads real time while the fake clock stands still.
 */
package com.example.zcai_tv;

import static com.example.zcai_tv.Start.idle;
import static com.example.zcai_tv.Start.preferences;
import static com.example.zcai_tv.Start.sign;
import static com.example.zcai_tv.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stub.SiteStub;

/** The line check (30 s) and the update check (180 s) against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LineAndUpdateTest {
    /**
     * A fresh folder per test, so files put by one test are gone in the next.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    /**
     * SiteStub starts its server once per JVM; each call only points it at this test's folder.
     */
    @Before
    public void serve() throws Exception {
        SiteStub.serve(site.getRoot());
    }

    private void put(String hostAndPath, String body) throws Exception {
        File file = new File(site.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * a.example answers "busy", b.example has no file and gets a 404, and c.example answers with a
     * body the test expects to pass. The good address moves to the front, the others keep their
     * order, and the page reloads on c.example.
     */
    @Test
    public void lineCheckMovesFirstGoodAddressToFrontAndReloadsOnIt() throws Exception {
        put("a.example/update/update.txt", "busy");
        put("c.example/update/update.txt", "13800000000");     // b.example fails: 404
        preferences().edit().putString("URL_arr", "http://a.example,http://b.example,http://c.example").commit();
        MainActivity activity = start();
        // The check fires at 30 s on the fake clock; waitFor covers its thread, and idle(1) lets
        // its result post to the main thread.
        idle(30);
        waitFor(() -> preferences().contains("Url"));
        idle(1);
        assertEquals("http://c.example,http://a.example,http://b.example", preferences().getString("URL_arr", ""));
        assertEquals("http://c.example/wode?xbzst=true&app=true", preferences().getString("Url", ""));
        assertEquals("http://c.example/wode?xbzst=true&app=true", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.button_txet.getVisibility());
    }

    /**
     * a.example has no file, so every address fails; "err" becomes "1" and the status text shows
     * the line being changed.
     */
    @Test
    public void lineCheckWithNoGoodAddressShowsChangingLine() throws Exception {
        preferences().edit().putString("URL_arr", "http://a.example").commit();
        MainActivity activity = start();
        idle(30);
        waitFor(() -> preferences().contains("err"));
        idle(1);
        assertEquals("1", preferences().getString("err", ""));
        assertEquals(View.VISIBLE, activity.button_txet.getVisibility());
        assertTrue(activity.button_txet.getText().toString().contains("正在更换线路"));
    }

    @Test
    public void updateCheckSavesListAndInstallsOtherVersionWithAppsKey() throws Exception {
        // tvapp holds a version and the APK address separated by a comma. The test expects 9.9 to
        // start a download, and "url" to replace URL_arr.
        put("update.site.example/update2024.txt",
                "{\"phoneapp\":\"1\",\"tvapp\":\"9.9,http://files.example/tv.apk\",\"url\":\"http://x.example,http://y.example\"}");
        put("files.example/tv.apk", "APK bytes");
        // Makes the downloaded archive read as signed with the installed app's key, so the
        // signature check passes.
        sign("0a0b");
        MainActivity activity = start();
        idle(180);
        waitFor(() -> application().peekNextStartedActivity() != null);
        assertEquals("http://x.example,http://y.example", preferences().getString("URL_arr", ""));
        Intent installer = application().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The content URI's last segment is taken as the file's name in the downloads folder.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                installer.getData().getLastPathSegment());
        assertEquals("APK bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // Deleting the file lets the next waitFor see the second download finish: "APK bytes" is 9
        // bytes in UTF-8.
        apk.delete();
        // With key 0c0d the signatures differ, so DownloadUtils throws and catches a
        // SecurityException and starts nothing.
        sign("0c0d");                                       // signed with another key: not installed
        start();
        idle(180);
        waitFor(() -> apk.length() == 9);
        // The 500 ms of real time gives a late installer start the chance to show before the null
        // check.
        Thread.sleep(500);
        assertNull(application().getNextStartedActivity());
    }

    @Test
    public void backupHostWithSameVersionDownloadsNothing() throws Exception {
        put("update.site-backup.example/update2024.txt",
                "{\"phoneapp\":\"1\",\"tvapp\":\"1.0,http://files.example/tv.apk\",\"url\":\"http://z.example\"}");
        put("files.example/tv.apk", "APK bytes");
        start();
        idle(180);
        waitFor(() -> preferences().contains("URL_arr"));
        Thread.sleep(500);
        assertEquals("http://z.example", preferences().getString("URL_arr", ""));
        assertNull(application().getNextStartedActivity());
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        put("update.site.example/update2024.txt",
                "{\"phoneapp\":\"1\",\"tvapp\":\"9.9,http://files.example/missing.apk\",\"url\":\"http://x.example\"}");
        start();
        idle(180);
        waitFor(() -> preferences().contains("URL_arr"));
        Thread.sleep(500);
        assertNull(application().getNextStartedActivity());
    }
}
