/*
 * Nothing in this class fires the listener lists; outside code must call their run methods at the
 * matching page events. The upload callbacks and activityResult are public fields other code sets
 * and reads. ActivityResult delivers a started Intent's result only after the activity forwards
 * onActivityResult.
 */
package com.telvolio.webapp.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;

/**
 * 应用的浏览器：记住起始地址，向网页提供 window.local_telvolio_obj，并把页面事件交给各组监听器
 */
public class Browser extends WebView {
    public ValueCallback<Uri[]> mUploadCallback;   //onShowFileChooser 的回调
    public ValueCallback<Uri> mUploadMessage;      //openFileChooser 的回调
    /**
     * Bound to the hosting activity; MainActivity forwards its results here.
     */
    public final ActivityResult activityResult;
    public final PageStartedListeners pageStartedListeners = new PageStartedListeners();
    public final ProgressListeners pageProgressListeners = new ProgressListeners();
    public final PageListeners receivedTitleListeners = new PageListeners();
    public final PageListeners pageReadyListeners = new PageListeners();
    public final PageListeners pageErrorListeners = new PageListeners();
    /**
     * Set once in the constructor; MainActivity loads it at start.
     */
    private final String mOriginalUrl;
    /**
     * 注入的脚本通过 window.local_telvolio_obj 报告的内容
     */
    public String description;
    /**
     * Set by the page through getCharset; null until the page calls it.
     */
    public String charset;
    /**
     * Only ever set to true here; nothing in this class resets it.
     */
    public boolean hasQRCodeCallback;

    public Browser(Activity activity, String originalUrl) {
        super(activity);
        mOriginalUrl = originalUrl;
        activityResult = new ActivityResult(activity);
        // Must be on for the page script to reach the object added below.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new LocalObject(), "local_telvolio_obj");
    }

    public String getmOriginalUrl() {
        return mOriginalUrl;
    }

    /**
     * @param useCache true 时页面可以来自缓存，false 时不用缓存
     */
    public void cacheControl(boolean useCache) {
        getSettings().setCacheMode(useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Loads the given URL directly.
     */
    public void loadBaseUrl(String url) {
        loadUrl(url);
    }

    /**
     * Each method only stores what the page passes; the get prefix does not return anything.
     */
    public class LocalObject {
        @JavascriptInterface
        public void getDescription(String description) {
            Browser.this.description = description;
        }

        @JavascriptInterface
        public void getCharset(String charset) {
            Browser.this.charset = charset;
        }

        @JavascriptInterface
        public void hasQRCodeCallback() {
            Browser.this.hasQRCodeCallback = true;
        }
    }

    public interface PageStartedListener {
        void run(Context context, Browser browser, String url, Bitmap favicon);
    }

    public interface PageListener {
        void run(Context context, Browser browser, String text);
    }

    public interface ProgressListener {
        void run(Context context, Browser browser, int progress);
    }

    /**
     * run calls listeners in the order they were added; adding or removing a listener during run
     * throws ConcurrentModificationException.
     */
    public static class PageStartedListeners extends ArrayList<PageStartedListener> {
        public void run(Context context, Browser browser, String url, Bitmap favicon) {
            for (PageStartedListener listener : this) {
                listener.run(context, browser, url, favicon);
            }
        }
    }

    /**
     * The same rule holds here: listeners run in insertion order, and changing the list during run
     * throws.
     */
    public static class PageListeners extends ArrayList<PageListener> {
        public void run(Context context, Browser browser, String text) {
            for (PageListener listener : this) {
                listener.run(context, browser, text);
            }
        }
    }

    /**
     * Same order and concurrent-change rule as the other lists.
     */
    public static class ProgressListeners extends ArrayList<ProgressListener> {
        public void run(Context context, Browser browser, int progress) {
            for (ProgressListener listener : this) {
                listener.run(context, browser, progress);
            }
        }
    }
}
