/*
 * Handles navigation events of a Browser. shouldOverrideUrlLoading chooses the cache mode and
 * hands URLs that are not http or file to external apps, as resource flags allow. Page start,
 * finish and error events are forwarded to the Browser's listener collections. After each page
 * finishes, scripts are injected that report the charset, the description (main URL only) and
 * whether a qrcodeCallback exists through window.local_telvolio_obj.
 */
package com.telvolio.webapp.browser;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.dialog.CustomDialog;
import com.telvolio.webapp.utils.L;
import com.telvolio.webapp.utils.Utils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BrowserClient extends WebViewClient {
    private final Browser mBrowser; //包含的webview
    private final Context mContext; //内容
    /**
     * Holds the current SSL dialog so that its button listeners can dismiss it; it is replaced on
     * each SSL error.
     */
    CustomDialog dialog;

    public BrowserClient(Browser browser) {
        this.mBrowser = browser;
        this.mContext = browser.getContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        //这里拦截url 进行解析
        L.d(url);


        // Cache is on only for the Browser's main URL or the view's original URL; links followed
        // from the main page and all other URLs load without cache.
        if(url.equals(mBrowser.getmOriginalUrl()) || url.equals(webView.getOriginalUrl())){
            mBrowser.cacheControl(true);
        } else if (webView.getOriginalUrl() != null && webView.getOriginalUrl().equals(mBrowser.getmOriginalUrl())
                && !url.equals(webView.getOriginalUrl())) {
            //说明是从主url跳转的
            mBrowser.cacheControl(false);
            L.d("从 主url 跳转的 on cache");
        } else {
            L.d("其他 no cache");
            mBrowser.cacheControl(false);
        }

        // 这个是对一些url的拦截
        if (!TextUtils.isEmpty(url) && !(url.startsWith("http") || url.startsWith("file"))) {

            // URLs not starting with http (which covers https) or file always return true, so the
            // web view never loads them itself; isIntentExternal decides whether any app may be
            // launched.
            if (mContext.getResources().getBoolean(R.bool.isIntentExternal)) {

                //微信支付宝 什么的 可以直接调起
                if (mContext.getResources().getBoolean(R.bool.is_pay) ||
                        !(url.contains("alipay://") || url.contains("weixin://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // When no activity can handle the Uri, the URL is dropped without notice.
                    if (mContext.getPackageManager().resolveActivity(intent, PackageManager
                            .MATCH_DEFAULT_ONLY) != null) {
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    return true;

                } else {
                    return true;
                }

            } else {
                Utils.showToast(mContext, "您没有开通打开第三方软件的功能");
                return true;
            }

        }

        // http and file URLs go to the superclass, which decides whether the web view loads them.
        return super.shouldOverrideUrlLoading(webView, url);

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return super.shouldInterceptRequest(webView, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {

        return super.shouldInterceptRequest(webView, request);
    }

    /**
     * 判断地址是否为图片、样式、脚本或字体资源
     *
     * @param url
     * @return
     */
    private boolean filter(String url) {
        return (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")
                || url.toLowerCase().contains(".png") || url.toLowerCase().contains(".css")
                || url.toLowerCase().contains(".js") || url.toLowerCase().contains(".woff"));
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

        mBrowser.pageStartedListeners.run(mContext, (Browser) webView, url, favicon);

    }


    /**
     * html加载完成
     * 注入获取描述、字符集和二维码回调的脚本
     *
     * @param webView 是这个客户端的
     * @param url     加载完成的url
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        // Ensures images load from here on, whatever the setting was during the load.
        if (!webView.getSettings().getLoadsImagesAutomatically())
            webView.getSettings().setLoadsImagesAutomatically(true);
        Browser browser = (Browser) webView;
        mBrowser.pageReadyListeners.run(mContext, browser, url);
        // The description is reported only for the main URL; descFunction is defined first so that
        // the next call can pass its result to getDescription.
        if (TextUtils.equals(url, mBrowser.getmOriginalUrl())) {
            StringBuilder js = new StringBuilder();
            js.append("javascript:");
            js.append("function descFunction(){");
            js.append("var metas=document.getElementsByTagName('meta');");
            js.append("for(i=0;i<metas.length;i++){");
            js.append("if(metas[i].getAttribute('name')=='Description'||metas[i].getAttribute('name')=='description'){");
            js.append("return metas[i].getAttribute('content');");
            js.append("}");
            js.append("}");
            js.append("return ''");
            js.append("}");
            browser.loadBaseUrl(js.toString());
            browser.loadBaseUrl("javascript:window.local_telvolio_obj.getDescription(descFunction())");
        }
        // Returns the charset attribute or the http-equiv content of the first meta element that
        // has either attribute, or an empty string if none does.
        browser.loadBaseUrl("javascript:function charsetFunction() {var metas=document.getElementsByTagName('meta'); for(i=0;i<metas.length;i++) { if(metas[i].hasAttribute('charset')){return metas[i].getAttribute('charset');} if(metas[i].hasAttribute('http-equiv')){ return metas[i].getAttribute('content');}}return '';}");
        browser.loadBaseUrl("javascript:window.local_telvolio_obj.getCharset(charsetFunction())");
        // hasQRCodeCallback is called only when the page defines a global qrcodeCallback.
        browser.loadBaseUrl("javascript:function checkqrcodeFunction(){if(typeof qrcodeCallback != \"undefined\"){javascript:window.local_telvolio_obj.hasQRCodeCallback()}}");
        browser.loadBaseUrl("javascript:checkqrcodeFunction()");
    }

    /**
     * 针对错误处理
     *
     * @param view
     * @param errorCode   错误码
     * @param description 描述
     * @param failingUrl  失败的 url
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("errorCode", "onReceivedError: " + errorCode);
        // Clears and hides the page so the failed content is not shown while the error listeners
        // run.
        view.clearView();
        view.setVisibility(View.INVISIBLE);
        mBrowser.pageErrorListeners.run(mContext, (Browser) view, failingUrl);

    }

    /**
     * 加载资源时不做处理
     *
     * @param url
     */
    @Override
    public void onLoadResource(WebView webView, String url) {


    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // The first listener cancels the load and the second proceeds despite the certificate
        // error; the handler is resolved only through this dialog.
        dialog = new CustomDialog(mContext, "网站安全证书来自未知授权中心\n是否继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.cancel();// 取消
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.proceed();// 继续访问
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        super.doUpdateVisitedHistory(webView, url, isReload);

    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Always continues, so redirect chains are never cut off here.
        continueMsg.sendToTarget();
    }

}
