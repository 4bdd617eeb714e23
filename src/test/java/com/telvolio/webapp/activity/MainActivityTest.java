package com.telvolio.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.browser.Browser;
import com.telvolio.webapp.browser.BrowserChromeClient;
import com.telvolio.webapp.browser.BrowserClient;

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
        Browser browser = (Browser) ((FrameLayout) activity.findViewById(R.id.browser_layout)).getChildAt(0);
        assertTrue(browser.getWebViewClient() instanceof BrowserClient);
        assertTrue(browser.getWebChromeClient() instanceof BrowserChromeClient);
        ShadowWebView shadow = Shadows.shadowOf((android.webkit.WebView) browser.getView());
        assertEquals(activity.getString(R.string.start_url), shadow.getLastLoadedUrl());
        shadow.getWebChromeClient().onReceivedTitle((android.webkit.WebView) browser.getView(), "Page title");
        assertEquals("Page title", activity.getTitle().toString());
    }
}
