/*
 * The single screen: it hosts the app browser, wires its clients and loads the configured start
 * URL.
 */
package com.telvolio.webapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.browser.Browser;
import com.telvolio.webapp.browser.BrowserChromeClient;
import com.telvolio.webapp.browser.BrowserClient;

public class MainActivity extends AppCompatActivity {
    private Browser mBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The start URL comes from a string resource and is kept by Browser as its original URL.
        mBrowser = new Browser(this, getString(R.string.start_url));
        ((FrameLayout) findViewById(R.id.browser_layout)).addView(mBrowser);
        // Both clients get the browser so they can reach its listener lists and fields.
        mBrowser.setWebViewClient(new BrowserClient(mBrowser));
        mBrowser.setWebChromeClient(new BrowserChromeClient(mBrowser,
                findViewById(R.id.video_fullView)));
        // 页面标题作为本页的标题
        mBrowser.receivedTitleListeners.add(new Browser.PageListener() {
            @Override
            public void run(Context context, Browser browser, String title) {
                setTitle(title);
            }
        });
        // Loads the URL given to the constructor above.
        mBrowser.loadBaseUrl(mBrowser.getmOriginalUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result; ActivityResult itself drops other request codes or results with
        // nothing pending.
        mBrowser.activityResult.onActivityResult(requestCode, resultCode, data);
    }
}
