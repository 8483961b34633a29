package com.fendelix.wapedia.android.wapediacache;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendelix.wapedia.android.tools.WLog;

/**
 * Forwards page-finished events to an overload that takes CachedWebView, after setting load mode
 * 4.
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
        // Only modes 2, 3 and 4 reach the typed callback; every other mode is logged and ignored.
        if (view.getLoadMode() == 3
                || view.getLoadMode() == 4
                || view.getLoadMode() == 2) {
            view.setLoadMode(4);
            onPageFinished(view, url);
        }
    }

    public void onReceivedError(WebView view, int errorcode, String description, String debugMessage, String url) {
    }
   
}
