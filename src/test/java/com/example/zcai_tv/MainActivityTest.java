/*
 * Tests launch MainActivity with a saved address and check its screen setup and delayed first
 * load. They also cover the retries without a network, the rotation button and OK key, the
 * touch-toggled buttons with their 30 s hide, device-id saving from finished pages, and cookie
 * saving across start and stop.
 */
package com.example.zcai_tv;

import static com.example.zcai_tv.Start.idle;
import static com.example.zcai_tv.Start.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Saved as "Url" before each test, so a start loads it without waiting for the line check.
     */
    private static final String URL = "http://www.site.example/wode?xbzst=true&app=true";

    @Before
    public void saveUrl() {
        preferences().edit().putString("Url", URL).commit();
    }

    /**
     * setup() runs create, start and resume, so onStart's work is done on return.
     */
    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A single ACTION_DOWN at (1, 1) with zero times is enough to toggle the buttons.
     */
    private static void touch(MainActivity activity) {
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * A delta of 0 makes the rotation match exactly.
     */
    private static void assertRotation(MainActivity activity, float rotation, String label) {
        assertEquals(rotation, activity.webView.getRotation(), 0);
        assertEquals(label, activity.rotateButton.getText().toString());
    }

    @Test
    public void startAppliesRotationAndLoadsSavedAddressWithIdAfterOneSecond() {
        preferences().edit().putString("user_sbid", "&user_sbid=7").commit();
        MainActivity activity = start().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertRotation(activity, 90, "旋转270度");
        assertEquals(activity.heightPixels, activity.webView.getLayoutParams().width);
        assertEquals(activity.widthPixels, activity.webView.getLayoutParams().height);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        idle(1);
        assertEquals(URL + "&user_sbid=7", shadowOf(activity.webView).getLastLoadedUrl());

        // With rotation 0 nothing swaps, so layout width equals widthPixels.
        preferences().edit().putInt("Rotation", 0).commit();
        activity = start().get();
        assertEquals(0, activity.webView.getRotation(), 0);
        assertEquals(activity.widthPixels, activity.webView.getLayoutParams().width);
    }

    @Test
    public void withoutNetworkRetriesFiveTimesThenGivesUp() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start().get();
        idle(1);
        assertEquals(View.VISIBLE, activity.button_txet.getVisibility());
        assertEquals("网络未连接，重新请求第1次！", activity.button_txet.getText().toString());
        idle(15);
        assertEquals("网络未连接，重新请求第4次！", activity.button_txet.getText().toString());
        idle(5);
        assertTrue(activity.button_txet.getText().toString().contains("请检查网络"));
        idle(10);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void rotateButtonStepsSavesAndReloads() {
        MainActivity activity = start().get();
        activity.rotateButton.performClick();
        assertRotation(activity, 270, "旋转90度");
        assertEquals(activity.widthPixels, activity.webView.getLayoutParams().height);
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());

        activity = start().get();
        assertRotation(activity, 270, "旋转90度");
        activity.rotateButton.performClick();
        assertRotation(activity, 90, "不旋转");
        activity.rotateButton.performClick();
        assertRotation(activity, 0, "旋转270度");
        assertEquals(0, preferences().getInt("Rotation", 90));
    }

    @Test
    public void okKeyRotatesOnlyWhileButtonsShowAndBackLeaves() {
        MainActivity activity = start().get();
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(ok);
        assertRotation(activity, 270, "旋转90度");
        touch(activity);                                    // buttons hidden
        activity.dispatchKeyEvent(ok);
        assertRotation(activity, 270, "旋转90度");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchShowsOrHidesButtonsAndShownTheyHideAfterThirtySeconds() {
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.remoteButton.getVisibility());
        touch(activity);
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        assertEquals(View.GONE, activity.remoteButton.getVisibility());
        touch(activity);
        assertEquals(View.VISIBLE, activity.rotateButton.getVisibility());
        idle(29);
        assertEquals(View.VISIBLE, activity.remoteButton.getVisibility());
        idle(1);
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        assertEquals(View.GONE, activity.remoteButton.getVisibility());
    }

    @Test
    public void finishedWodePageSavesDeviceIdOnceForLaterStarts() {
        MainActivity activity = start().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, URL);
        assertEquals("", preferences().getString("user_sbid", ""));
        client.onPageFinished(activity.webView, "http://www.site.example/wode?user_sbid=42&xbzst=true&app=true");
        client.onPageFinished(activity.webView, "http://www.site.example/wode?user_sbid=99&xbzst=true&app=true");
        assertEquals("&user_sbid=42", preferences().getString("user_sbid", ""));

        activity = start().get();
        idle(1);
        assertEquals(URL + "&user_sbid=42", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void cookiesAreSavedOnStartAndStopAndSetAgainByEachLoad() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("www.site.example", "k=v");
        ActivityController<MainActivity> controller = start();   // onStart saves them
        cookies.removeAllCookies(null);
        idle(1);                                                  // the start's load sets them again
        assertTrue(cookies.getCookie("www.site.example").contains("k=v"));

        cookies.setCookie("www.site.example", "s=2");
        controller.pause().stop();
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("cookie", Context.MODE_PRIVATE).getString("cookies", "");
        assertTrue(saved.contains("k=v") && saved.contains("s=2"));
    }
}
