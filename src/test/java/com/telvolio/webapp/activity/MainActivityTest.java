/*
 * Robolectric tests that start MainActivity and check the Browser it places in its browser layout:
 * which clients that browser has, what it loads first, how a page title reaches the activity
 * title, and how a request started through the browser's activityResult helper comes back to its
 * listener. Each test builds a fresh activity with Robolectric.setupActivity, which takes it
 * through create, start and resume, and then finds the Browser as child zero of the browser_layout
 * FrameLayout.
 */
package com.telvolio.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.browser.Browser;
import com.telvolio.webapp.browser.BrowserChromeClient;
import com.telvolio.webapp.browser.BrowserClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBrowserOnTheStartUrl() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The cast expects the Browser to be the first child of the layout, so putting another
        // view first breaks every test here.
        Browser browser = (Browser) ((FrameLayout) activity.findViewById(R.id.browser_layout)).getChildAt(0);
        assertTrue(browser.getWebViewClient() instanceof BrowserClient);
        assertTrue(browser.getWebChromeClient() instanceof BrowserChromeClient);
        // ShadowWebView remembers the last URL passed to loadUrl, so the next check shows that
        // setup loaded the start_url resource.
        ShadowWebView shadow = Shadows.shadowOf((android.webkit.WebView) browser.getView());
        assertEquals(activity.getString(R.string.start_url), shadow.getLastLoadedUrl());
        // A title sent through the chrome client held by the shadow must reach the activity's own
        // title.
        shadow.getWebChromeClient().onReceivedTitle((android.webkit.WebView) browser.getView(), "Page title");
        assertEquals("Page title", activity.getTitle().toString());
    }

    @Test
    public void resultReachesTheListenerGivenToActivityResult() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Browser browser = (Browser) ((FrameLayout) activity.findViewById(R.id.browser_layout)).getChildAt(0);
        List<Object> results = new ArrayList<>();
        // The listener records the result code and then the data URI, so their order can be
        // checked as well as their values.
        browser.activityResult.start(new Intent(Intent.ACTION_GET_CONTENT), (resultCode, intent) -> {
            results.add(resultCode);
            results.add(intent.getData());
        });

        // The shadow captures the startActivityForResult call that the helper made, and
        // receiveResult sends a result back with the request code that the helper used.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Shadows.shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a.txt")));
        // The listener must get RESULT_OK first and then the file URI, each exactly once.
        assertEquals(List.of(Activity.RESULT_OK, Uri.parse("file:///a.txt")), results);
    }
}
