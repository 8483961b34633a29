package com.fendelix.wapedia.android.wapediacache;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendelix.wapedia.android.tools.WLog;

/**
 * Forwards page-finished events to an overload that takes CachedWebView, after setting the load
 * mode to article visible.
 */
public class CachedWebViewClient extends WebViewClient {
 
    public static final int MESSAGE_SET_HTML = 1;
    public static final int MESSAGE_SET_IMAGE = 2;

    public void onPageFinished(CachedWebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView oview, String url) {
        CachedWebView view = (CachedWebView) oview;
        WLog.v("cachedwebview", "onPageFinished: " + url + " "
                + view.getLoadMode());
        // Only these three modes reach the typed callback; every other mode is logged and ignored.
        if (view.getLoadMode() == CachedWebView.LOADMODE_ARTICLE_LOADED
                || view.getLoadMode() == CachedWebView.LOADMODE_ARTICLE_VISIBLE
                || view.getLoadMode() == CachedWebView.LOADMODE_IMAGES_REQUESTED) {
            view.setLoadMode(CachedWebView.LOADMODE_ARTICLE_VISIBLE);
            onPageFinished(view, url);
        }
    }

    public void onReceivedError(WebView view, int errorcode, String description, String debugMessage, String url) {
    }
   
}
