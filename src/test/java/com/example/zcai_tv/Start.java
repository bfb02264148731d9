package com.example.zcai_tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stub.SiteStub;

/**
 * The start: MainActivity launched by its host, Robolectric, as its users run it, with the site's
 * stand-in (stubs/) serving stubs/site. The host's part: its main looper is advanced through the
 * app's own delays while the app's threads do their work. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        SiteStub.serve(new File("stubs/site"));
        sign("0a0b");                                       // the stand-in's APK carries the app's key
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences preferences = preferences();

        idle(1);
        print("1 s: start", activity);

        idle(29);                                           // line check
        waitFor(() -> preferences.contains("Url"));
        idle(1);
        print("31 s: line check", activity);

        idle(149);                                          // update check
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        print("180 s: update check", activity);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("installer: " + installer + (installer == null ? "" : " " + installer.getData()));
        File[] downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        for (File file : downloads == null ? new File[0] : downloads) {
            System.out.println("downloaded: " + file.getName() + ", " + file.length() + " bytes");
        }
    }

    private static void print(String step, MainActivity activity) {
        System.out.println("== " + step);
        System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("status: " + (activity.button_txet.isShown() ? activity.button_txet.getText() : "(hidden)"));
        System.out.println("URL_arr: " + preferences().getString("URL_arr", MainActivity.URL_arr));
    }

    /**
     * The host's package manager: the app is installed signed with key 0a0b, and the downloaded APK
     * reads as signed with the given key (Robolectric can't read an APK's signatures itself).
     */
    static void sign(String downloadKey) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.getInternalMutablePackageInfo("com.example.zcai_tv").signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo download = new PackageInfo();
        download.packageName = "com.example.zcai_tv";
        download.signatures = new Signature[] {new Signature(downloadKey)};
        packages.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "智彩电子图.apk").getPath(), download);
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zcai", Context.MODE_PRIVATE);
    }

    /** Advances the main looper (the app's fake clock) by the given seconds. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits, in real time and at most 10 s, for the app's threads to get done; the clock stands still. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
