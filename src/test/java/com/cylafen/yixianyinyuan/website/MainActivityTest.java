/*
 * Checks MainActivity's startup, back key and horizontal swipes on a fresh activity for each test.
 * The Engine shadow completes page loads through settle and tap.
 */
package com.cylafen.yixianyinyuan.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class MainActivityTest {

    /**
     * Must equal the home URL the activity opens on start, as the first test asserts.
     */
    private static final String SHOP = "http://m.shop.example";
    private static final String GOODS = SHOP + "/goods/";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void startSetsUpTheWebViewAndHidesLoadingOncePageFinished() {
        WebSettings settings = webView.getSettings();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(settings.getJavaScriptEnabled() && settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof CustomWebChromeClient);
        assertEquals(SHOP, webView.getUrl());
        assertTrue(new File(ImageUtil.getDirPath()).isDirectory());
        View loading = activity.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view is expected to hide only once onPageFinished arrives for the home page.
        Engine.settle(webView);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        Engine.settle(webView);
        // History is now SHOP then GOODS.
        Engine.tap(webView, GOODS);
        pressBack();
        assertEquals(SHOP, webView.getUrl());
        assertFalse(activity.isFinishing());
        // Nothing is left behind SHOP, so this back press is expected to finish the activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeOverThreeHundredSixtyPixelsGoesBackOrForward() {
        Engine.settle(webView);
        Engine.tap(webView, GOODS);
        // A move of exactly 360 pixels to the right (100 to 460) is not enough, so the page stays
        // on GOODS.
        swipe(100, 460);
        assertEquals(GOODS, webView.getUrl());
        // A move of 400 pixels to the right goes back to SHOP.
        swipe(100, 500);
        assertEquals(SHOP, webView.getUrl());
        // A 360-pixel move to the left does nothing; the 400-pixel move after it goes forward to
        // GOODS.
        swipe(500, 140);
        assertEquals(SHOP, webView.getUrl());
        swipe(500, 100);
        assertEquals(GOODS, webView.getUrl());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Only down and up are sent, 100 ms apart and at the same height, with no move events between
     * them, so only the x distance differs.
     */
    private void swipe(float fromX, float toX) {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
