/*
 * Robolectric tests for the WebView client that the X5 SDK sets on the system WebView inside the
 * Browser: which links stay in the page and which leave as intents, cache mode per URL, page
 * events and scripts after a page loads, certificate errors, the isIntentExternal resource flag
 * and redirect limits. setUp reaches past the Browser to that WebView and its client, so tests
 * call the client methods directly. Two shadows, used only by tests that name them in @Config,
 * record every loaded URL and force the isIntentExternal flag to false.
 */
package com.telvolio.webapp.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserClientTest {
    private MainActivity activity;
    private Browser browser;
    /** The system WebView inside the Browser, and the client that the X5 SDK set on it. */
    private WebView webView;
    private WebViewClient client;
    /**
     * The start_url resource, which the client handles differently from other pages.
     */
    private String startUrl;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        browser = (Browser) ((FrameLayout) activity.findViewById(R.id.browser_layout)).getChildAt(0);
        webView = (WebView) browser.getView();
        client = shadowOf(webView).getWebViewClient();
        startUrl = activity.getString(R.string.start_url);
    }

    @Test
    public void linksOfEachKind() {
        // False means the WebView loads the URL itself; the start URL keeps the default cache
        // mode.
        assertFalse(client.shouldOverrideUrlLoading(webView, startUrl));
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/other"));
        // Any other http URL switches the cache mode to LOAD_NO_CACHE.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/page.html"));

        // A tel: link is taken over even when no app can open it, and then nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertNull("no app resolves tel:", shadowOf(activity).getNextStartedActivity());

        // Registers a resolving activity for ACTION_VIEW on both schemes, so each link now has an
        // app that can open it.
        for (String url : new String[]{"tel:10086", "alipay://pay"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "other.app";
            info.activityInfo.name = "Handler";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        // Now the tel: link starts an activity for the same URI.
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipay://pay"));
        // The second scheme is still taken over but starts nothing.
        assertNull("is_pay is false", shadowOf(activity).getNextStartedActivity());
    }

    /** Keeps every URL that a WebView loads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every shadow instance, so the test clears it before recording.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Keeps ShadowWebView's own tracking of the last loaded URL working.
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void pageEventsReachTheBrowser() {
        List<String> events = new ArrayList<>();
        browser.pageStartedListeners.add((context, b, url, favicon) -> events.add("started " + url));
        browser.pageReadyListeners.add((context, b, url) -> events.add("ready " + url));
        browser.pageErrorListeners.add((context, b, url) -> events.add("error " + url));
        // Turning images off first shows that onPageFinished turns them back on.
        webView.getSettings().setLoadsImagesAutomatically(false);
        RecordingWebView.loaded.clear();

        client.onPageStarted(webView, startUrl, null);
        client.onPageFinished(webView, startUrl);
        assertTrue(webView.getSettings().getLoadsImagesAutomatically());
        // Finishing the start URL loads six javascript: URLs, the second of which asks the page
        // for its description.
        assertEquals(6, RecordingWebView.loaded.size());
        assertEquals("javascript:window.local_telvolio_obj.getDescription(descFunction())", RecordingWebView.loaded.get(1));
        client.onPageFinished(webView, "http://localhost:8080/other");
        // Finishing another URL adds four more, 10 in all, the last being the QR code check.
        assertEquals("the description script on the start URL only", 10, RecordingWebView.loaded.size());
        assertEquals("javascript:checkqrcodeFunction()", RecordingWebView.loaded.get(9));

        // The client registers a JavaScript interface under this name; calling it as the page
        // would must store each value in the browser's fields.
        Browser.LocalObject local = (Browser.LocalObject) shadowOf(webView).getJavascriptInterface("local_telvolio_obj");
        local.getDescription("a site");
        local.getCharset("utf-8");
        local.hasQRCodeCallback();
        assertEquals("a site", browser.description);
        assertEquals("utf-8", browser.charset);
        assertTrue(browser.hasQRCodeCallback);

        // An error must notify the error listeners and hide the browser.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", startUrl);
        // Started comes from onPageStarted, ready from each onPageFinished and error from
        // onReceivedError, in call order.
        assertEquals(List.of("started " + startUrl, "ready " + startUrl, "ready http://localhost:8080/other",
                "error " + startUrl), events);
        assertEquals(View.INVISIBLE, browser.getVisibility());
    }

    @Test
    public void certificateErrorAsksWhetherToGoOn() {
        List<String> answers = new ArrayList<>();
        // Records whether the client proceeds or cancels.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("localhost", "unknown", new Date(), new Date()), startUrl);
        // Cancel on the first pass and confirm on the second, with a fresh dialog each time.
        for (int button : new int[]{R.id.dialog_cancel, R.id.dialog_confirm}) {
            client.onReceivedSslError(webView, handler, error);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog uses the app's own layout, with dialog_message, dialog_cancel and
            // dialog_confirm.
            assertEquals("网站安全证书来自未知授权中心\n是否继续",
                    ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            dialog.findViewById(button).performClick();
            // Either button must close the dialog.
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("cancel", "proceed"), answers);
    }

    /** Reports isIntentExternal as false, as in a build without the external-app feature. */
    @Implements(Resources.class)
    public static class NoExternalApps extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only isIntentExternal reads as false; every other ID goes through the @Direct call
            // to the real getBoolean, which skips this shadow and so cannot call it again.
            return id != R.bool.isIntentExternal && reflector(Bools.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Bools {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = NoExternalApps.class)
    public void withoutExternalAppsOtherSchemesStayOnThePage() {
        // The tel: link is still taken over, but a toast replaces the external app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("您没有开通打开第三方软件的功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooManyRedirectsSendsTheContinueMessage() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The client must send the continue message, what 2 is here, and not the cancel message,
        // 1; a sent message stays queued, and so visible to hasMessages, until the looper runs it.
        client.onTooManyRedirects(webView, handler.obtainMessage(1), handler.obtainMessage(2));
        assertFalse(handler.hasMessages(1));
        assertTrue(handler.hasMessages(2));
    }
}
