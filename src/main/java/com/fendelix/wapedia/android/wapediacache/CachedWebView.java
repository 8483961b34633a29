/*
 * Fetches Wapedia articles through an application cache and shows them in this WebView, instead of
 * letting the WebView load URLs itself. loadUrlCached rewrites the URL and queues a request, and
 * each response comes back as a Message to webViewMessageHandler. An article is decoded and
 * parsed, waits for its stylesheet if needed, gets image placeholders and is loaded as HTML.
 * Images that arrive later are buffered and put into the page by javascript: URLs, one pass every
 * 500 ms. loadmode moves through the LOADMODE_ values and is reported as a progress number.
 * setCache and setWapediaConfig must be called before loading, since loadUrlCached does nothing
 * without a cache and URL rewriting reads the config.
 */
package com.fendelix.wapedia.android.wapediacache;

import android.content.Context;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.fendelix.downloadlib.Base64;
import com.fendelix.downloadlib.Cache;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.NBConnection;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.license.LicenseManager;
import com.fendelix.wapedia.android.tools.WLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView implementation that pre-loads its content.
 * 
 * The current implementation is very Wapedia-specific.
 * TODO: make it more general and more object oriented!
 */
public class CachedWebView extends WebView {

    /**
     * The numeric order matters: showImageFromBuffer compares loadmode with < and >=, so
     * LOADMODE_LOADED must stay below LOADMODE_ARTICLE_VISIBLE and new modes must keep this order.
     */
    public static final int LOADMODE_NONE = 0;
    public static final int LOADMODE_LOADING = 1;
    public static final int LOADMODE_IMAGES_REQUESTED = 2;
    public static final int LOADMODE_ARTICLE_LOADED = 3;
    public static final int LOADMODE_ARTICLE_VISIBLE = 4;
    public static final int LOADMODE_IMAGES_VISIBLE = 5;

    /**
     * Values for Message.what. Requests carry a message from webViewMessageHandler with one of
     * these set, and handleMessage switches on it.
     */
    public static final int MESSAGE_SET_HTML = 1;
    public static final int MESSAGE_SET_IMAGE = 2;
    public static final int MESSAGE_TRY_TO_SHOW_IMAGE = 3;
    public static final int MESSAGE_SET_CSS = 4;
    public static final int MESSAGE_IMAGE_CACHE_MISS = 5;
    public static final int MESSAGE_SET_PREFETCHED_ARTICLE = 6;

    private OnScrollListener scrollListener = null;
    private OnProgressChangeListener progressChangeListener = null;
    private CachedPictureListener pictureListener = null;
    /**
     * Stays -1 until the first onSizeChanged. computeScroll and the scroll listener use it as the
     * visible height.
     */
    private int viewheight = -1;
    private WapediaCache cache = null;
    /**
     * Set when an article request is started. MESSAGE_SET_HTML responses are ignored while it is
     * null.
     */
    private CacheURL urlLoading = null;
    /**
     * Cache identity of the article now shown. loadUrlCached compares it, without the reference,
     * to decide whether only an in-page jump is needed.
     */
    private CacheURL urlLoaded = null;
    /**
     * Read once by handleNewPicture to jump to the URL's reference after the new HTML renders,
     * then cleared.
     */
    private CacheURL urlLoadedForRefJump = null;
    private DataRequest requestOfCurrentArticle = null;
    /**
     * The latest article request. An HTML response is used only if its name matches this request,
     * so answers to superseded requests are dropped.
     */
    private DataRequest requestOfLoadingArticle = null;
    private ResourceItem currentArticle = null;
    long lastScrollTimestamp = 0;
    /**
     * One of the LOADMODE_ values. It is written through setLoadMode, except in loadUrlCached,
     * which assigns LOADMODE_LOADING directly.
     */
    int loadmode;
    /**
     * Scroll position from the previous computeScroll call. A different current position means the
     * content is still moving.
     */
    int scrollpos = 0;
    /**
     * The -10 sentinel lies far from any real position, so the checks against stopScrollPos and
     * its neighbours one pixel away cannot match until the stop logic sets it.
     */
    int stopScrollPos = -10;
    /**
     * Set from the image fetcher's missing count after the HTML is loaded. It is decremented for
     * each image response, valid or not, and drives the image share of the progress value.
     */
    int missingImages = 0;
    /**
     * 0 disables the scroll stop for the current page. 1 arms it, and each computeScroll call
     * resting at an edge counts up until the value passes 5.
     */
    int stopHackState = 0; // just a very very bad hack....
    private CachedWebViewClient webViewClient = null;
    // maintains a buffer of downloaded images.
    private LinkedList<Base64Image> imageBuffer = new LinkedList<Base64Image>();
    private boolean stopHackEnabled = false;
    private WapediaArticle article = null;
    /**
     * Article response parked because its stylesheet was not yet available. The MESSAGE_SET_CSS
     * branch handles it again once the CSS arrives.
     */
    private ResourceItem articleWaitingForCSS = null;

    // reference to license manager
    private LicenseManager licenseManager = null;

    // these variables are used for extracting css only once from the articles
    String cssCacheUrl = null;
    /**
     * Together with cssCacheUrl this is a one-entry stylesheet cache. An article whose CSS link
     * equals cssCacheUrl gets this text inlined without a new request.
     */
    String cssCacheContent = null;

    // the image proxy.
    ImageProxy imageProxy = null;

    // fetches images (placeholder & real)
    ImageFetcher imageFetcher = null;

    // the wapedia configuration.
    private WapediaConfig wapediaconfig;


    /**
     * A buffered image waiting to be put into the page. It holds either the resource, for the
     * local image proxy, or a finished javascript: command with a data URL. showCounter is 0
     * before the first injection, 1 after a provisional one and 2 after an injection into the
     * visible article.
     */
    private class Base64Image {
        private int showCounter = 0;
        private long showTimestamp = 0;
        private String imageName = null;
        private String javaScriptCommand = null;
        private ResourceItem imageResource = null;
        /**
         * Only the data-URL constructor sets this, so proxy entries keep size 0 and pass every
         * size limit in showImageFromBuffer.
         */
        int size = 0; // length of the javascript command

        /**
         * Proxy form: the image bytes stay in the resource and are served later through
         * imageProxy.
         */
        public Base64Image(String imageName, ResourceItem imageResource) {
            this.imageName = imageName;
            this.imageResource = imageResource;
        }

        /**
         * Fallback form: the whole image is already encoded inside the command, so the command
         * length stands in for the image's memory cost.
         */
        public Base64Image(String imageName, String javaScriptCommand) {
            this.imageName = imageName;
            this.javaScriptCommand = javaScriptCommand;
            size = javaScriptCommand.length();
        }

        public int getShowCounter() {
            return showCounter;
        }

        public void setShowCounter(int showCounter) {
            this.showCounter = showCounter;
        }

        public long getShowTimestamp() {
            return showTimestamp;
        }

        public void setShowTimestamp(long showTimestamp) {
            this.showTimestamp = showTimestamp;
        }

        public String getImageName() {
            return imageName;
        }

        public String getJavaScriptCommand() {
            return javaScriptCommand;
        }

        public ResourceItem getImageResource() {
            return imageResource;
        }

        public int size() {
            return size;
        }
    }

    // handles the responses of data requests
    Handler webViewMessageHandler = new Handler() {

        // A Handler built with no Looper is bound to the thread that created the view, so every
        // branch runs on that thread and may touch the WebView and the shared fields.
        @Override
        public void handleMessage(Message msg) {
            ResourceItem resitem = null;

            switch (msg.what) {
            // Checks run in order: redirect, server error, empty body, Base64 decoding. Only a
            // usable article reaches handleContentAndRequestImages.
            case MESSAGE_SET_HTML:
                if (urlLoading != null) {
                    resitem = (ResourceItem) msg.obj;
                    if (requestOfLoadingArticle.getName().equals(resitem.getName())) {

                        // redirect
                        if (resitem.getRedirect() != null) {
                            handleRedirect(resitem.getRedirect());
                            break; // we are finished
                        }

                        // in case of an error. Show it to the user. 
                        if (resitem.hasError()) {
                            handleError(resitem.getErrorCode(), resitem.getDebugMessage(), resitem.getUrl().toStringWithoutRef());
                            break; // we are finished
                        }

                        // first check if resource item is empty, if yes, throw error
                        if (! resitem.hasData()) {
                            handleError(getResources().getString(R.string.error_connection), "resitem has no data", resitem.getUrl().toStringWithoutRef());
                            break; // we are finished
                        }

                        // resitem is the article that should be shown.

                        // unpack wapedia article if it is stored base64 encoded
                        if (resitem.getContentType().startsWith("text/x-wapedia-article-base64")) {
                            ResourceItem newResitem = decodeBase64ResourceItem(resitem);
                            if (newResitem == null) {
                                handleError("broken content detected", "couldn't interpret b64-data", resitem.getUrl().toStringWithoutRef());
                                break; // we are finished
                            }
                            resitem = newResitem;
                        }

                        // after handling html content notify cache to store the article or not
                        cache.delayBackgroundSaving(2000);

                        // handle queue
                        handleContentAndRequestImages(resitem);
                    }
                }
                break;

            // Before the first display (LOADMODE_IMAGES_REQUESTED), an image the fetcher can still
            // set is handed to it and may let the article show. Images the fetcher reports as
            // missing, and every image after the display, go to the buffer for injection by
            // JavaScript. Each image is cached for 86400*30 seconds, which is 30 days.
            case MESSAGE_SET_IMAGE: {
                final ResourceItem imageResource = (ResourceItem) msg.obj;
                if (imageResource != null && imageResource.hasData() && imageResource.getContentType() != null && imageResource.getContentType().startsWith("image")) {
                    if (loadmode == LOADMODE_IMAGES_REQUESTED) {
                        if (imageFetcher.isImageMissing(imageResource)) {
                            addImageToBuffer(imageResource);
                            missingImages--;
                        } else {
                            if (imageFetcher.setImage(imageResource))
                                showArticle();
                        }
                    } else {
                        addImageToBuffer(imageResource);
                        missingImages--;
                    }
                    cache.cacheResourceItem(imageResource, 86400*30); // TODO: how to configure these cache times
                } else
                    missingImages--;

                // Reports progress after every image response, whatever branch was taken.
                loadingProgressChange(loadmode);
                break;
            }

            // Stores a prefetched article in the cache only if it came from the network, decoded
            // and parsed with both metadata and HTML. Its lifetime comes from metadata
            // "cache_lifetime", or is 0 when that is absent.
            case MESSAGE_SET_PREFETCHED_ARTICLE: {
                ResourceItem prefetchResource = (ResourceItem) msg.obj;
                if (prefetchResource.getContentType().startsWith("text/x-wapedia-article-base64"))
                    prefetchResource = decodeBase64ResourceItem(prefetchResource);
                // decodeBase64ResourceItem returns null on broken Base64, so the null test also
                // covers a failed decode.
                if (prefetchResource != null 
                        && prefetchResource.hasData()
                        && !prefetchResource.hasError()
                        && prefetchResource.getContentType() != null
                        && prefetchResource.getSource() != ResourceItem.SOURCE_CACHE
                        && prefetchResource.getContentType().startsWith("text/x-wapedia-article")) {

                    try {
                        final WapediaArticle prefetchArticle = parseWapediaArticle(prefetchResource);
                        if (prefetchArticle.getMetaData() != null && prefetchArticle.getHtml() != null) {
                            int cache_lifetime = 0;
                            if (prefetchArticle.getMetaData().has("cache_lifetime")) 
                                cache_lifetime = prefetchArticle.getMetaData().getInt("cache_lifetime");
                            cache.cacheResourceItem(prefetchResource, cache_lifetime);
                        }
                    } catch (JSONException e) {
                        // TODO: add some error handling
                    }
                }
                break;

            }

            // A valid stylesheet fills the one-entry CSS cache and re-runs the parked article,
            // which now finds its CSS. The stylesheet is cached for 86400*30*3 seconds, which is
            // 90 days.
            case MESSAGE_SET_CSS:
                // TODO: merge with MESSAGE_SET_IMAGE
                final ResourceItem cssResource = (ResourceItem) msg.obj;
                if (cssResource != null && cssResource.hasData() && cssResource.getContentType() != null && cssResource.getContentType().startsWith("text/css")) {
                    if (articleWaitingForCSS != null) {
                        // The URL's file part is stored because parseWapediaArticleAndIncludeCss
                        // compares the metadata link path, without the server, against
                        // cssCacheUrl.
                        cssCacheUrl = cssResource.getUrl().getFile();
                        cssCacheContent = cssResource.getContentString();
                        handleContentAndRequestImages(articleWaitingForCSS);
                    }
                    cache.cacheResourceItem(cssResource, 86400*30*3); // TODO: how to configure these cache times
                } else if (articleWaitingForCSS != null) {
                    // the stylesheet could not be loaded, so the waiting article can't be shown
                    handleError(getResources().getString(R.string.error_connection), "stylesheet missing",
                            articleWaitingForCSS.getUrl().toStringWithoutRef());
                    articleWaitingForCSS = null;
                }
                break;

            case MESSAGE_IMAGE_CACHE_MISS:
                String missName = (String) msg.obj;
                // setCacheMiss returning true means the fetcher no longer has to wait for that
                // image, so the article can be shown with what is there.
                if (imageFetcher.setCacheMiss(missName) && loadmode == LOADMODE_IMAGES_REQUESTED) {
                    showArticle();
                }
                break;

            // One step of the paced loop: each pass takes one buffered image and may queue another
            // message in 500 ms.
            case MESSAGE_TRY_TO_SHOW_IMAGE:
                showImageFromBuffer();
                break;
            }
        }
    };
    
    
    /**
     * Thrown by parseWapediaArticleAndIncludeCss after it has requested a missing stylesheet, so
     * the caller can park the article rather than show it without CSS.
     */
    class MissingCSSException extends Exception {
        MissingCSSException(String reason) {
            super(reason);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the content/view
     * is scrolled.
     */
    public interface OnScrollListener {
        /**
         * The return value is ignored by computeScroll.
         */
        boolean onScroll(int pos, int range, int height);
    }

    public interface OnProgressChangeListener {
        /**
         * total is the number worked out in loadingProgressChange: 0 when idle or finished, 10, 20
         * or 25 for the load phases, and 30 to 100 while images arrive.
         */
        void onProgressChanged(CachedWebView wv, int loadmode, int total);
    }

    public interface CachedPictureListener {
        void onNewPicture(CachedWebView view, Picture picture);
    }

    /**********
     * Standard code for WebView
     ***********/

    public CachedWebView(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends in init, so the image helpers exist right after construction, but
        // without a config.
        super(context, attrs, defStyle);
        init();
    }

    public CachedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CachedWebView(Context context) {
        super(context);
        init();
    }

    public void setCache(WapediaCache cache) {
        this.cache = cache;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * init runs inside the constructors before any config can be set, so the helpers created there
     * get the config here.
     */
    public void setWapediaConfig(WapediaConfig wc) {
        wapediaconfig = wc;
        if (imageFetcher != null) 
            imageFetcher.setWapediaConfig(wc);
        if (imageProxy != null)
            imageProxy.setWapediaConfig(wc);
    }

    /**
     * Overload resolution picks WebView's own setPictureListener for a WebView.PictureListener
     * argument. The CachedPictureListener overload below only stores the application's listener,
     * which handleNewPicture then calls.
     */
    public void init() {

        // register picture listener to show images.
        setPictureListener(new WebView.PictureListener() {
            public void onNewPicture(WebView view, Picture pict) {
                handleNewPicture(view, pict);
            }
        });

        imageProxy = new ImageProxy(wapediaconfig);
        imageFetcher = new ImageFetcher(wapediaconfig, imageProxy);
    }

    public void stop() {
        imageProxy.stop();
    }

    /**
     * clearCache(true) also deletes the WebView's disk cache files, not only its in-memory cache.
     */
    public void cleanup() {
        imageProxy.stopIfFinished();
        super.clearCache(true);
    }

    /**
     * Keeps a typed reference so redirects, errors and in-page jumps can call CachedWebViewClient
     * methods, and still registers it with WebView.
     */
    public void setWebViewClient(CachedWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        super.setWebViewClient(webViewClient);
    }

    // wapedia specific code. Should be refactored in subclass

    /**
     * Get the current loading mode. Use one of the LOADMODE_ constants to
     * identify the mode.
     * 
     * @return The current loading mode.
     */
    public int getLoadMode() {
        return loadmode;
    }

    /**
     * Set loadmode. Switches on to LOADMODE_IMAGES_VISIBLE when the article
     * becomes visible and no images are missing.
     */
    public synchronized void setLoadMode(int mode) {
        // Example: with missingImages 0, setLoadMode(LOADMODE_ARTICLE_VISIBLE) sets 4, then calls
        // itself with 5 and reports 5, which loadingProgressChange maps to 0. The inner call does
        // not recurse, because its mode is not LOADMODE_ARTICLE_VISIBLE.
        loadmode = mode;
        if (missingImages <= 0 && mode == LOADMODE_ARTICLE_VISIBLE) {
            setLoadMode(LOADMODE_IMAGES_VISIBLE);
            loadingProgressChange(loadmode);
        }
    }

    public void enableStopHack() {
        stopHackEnabled = true;
    }

    public WapediaArticle getArticle() {
        return article;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The new height becomes the viewport height, so the bottom position checked in
        // computeScroll is computeVerticalScrollRange() - viewheight.
        viewheight = h;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        int pos = getScrollY();

        if (pos != scrollpos) {
            // user is scrolling, do not try to stop it
            lastScrollTimestamp = System.currentTimeMillis();
            stopHackState = 1;
            stopScrollPos = -10;
        } else if (stopHackEnabled && stopHackState > 0
                && pos != stopScrollPos && pos != (stopScrollPos + 1)
                && pos != (stopScrollPos - 1)
                && System.currentTimeMillis() - lastScrollTimestamp > 10
                && (pos == 0 || pos == (computeVerticalScrollRange() - viewheight))
        ) {
            // scrolling has stopped at the top or bottom, so better stop it for good
            if (stopHackState > 5) {
                // still in status where we stop, so really stop it!

                if (getScrollY() == 0) {
                    stopScrollPos = 1;
                } else {
                    stopScrollPos = getScrollY() - 1;
                }

                loadUrl("javascript:scrollTo(" + getScrollX() + "," + stopScrollPos
                        + "); javascript:scrollTo(" + getScrollX() + "," + getScrollY() + ");"
                        );

                stopScrollPos = getScrollY();
                stopHackState = 1; // start detection again

            } else {
                stopHackState++;
            }
        }
        // Updated on every call, after both checks, so the next call compares against this frame's
        // position.
        scrollpos = pos;

        // The listener is called on every computeScroll, even when the position did not change.
        if (scrollListener != null)
            scrollListener.onScroll(pos, computeVerticalScrollRange(), viewheight);
    }

    /**
     * Register a callback to be invoked when content/view is scrolled.
     * 
     * @param l
     *            The callback that will run.
     */
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        progressChangeListener = l;
    }


    public void setPictureListener(CachedPictureListener l) {
        pictureListener = l;
    }



    /**
     * Callback from new picture.
     */
    public void handleNewPicture(WebView oview, Picture picture) {
        // The cast holds because init registers this handler on this view itself.
        final CachedWebView view = (CachedWebView) oview;

        // when article was just loaded, allow next stopHack phase
        if (loadmode == LOADMODE_ARTICLE_LOADED)
            stopHackState = 1;

        // after page is loaded, jump to reference if necessary
        if (urlLoadedForRefJump != null && urlLoadedForRefJump.getRef() != null) {
            loadUrl("javascript:window.location=" + toJavaScriptString("#" + urlLoadedForRefJump.getRef()) + ";");
            urlLoadedForRefJump = null;
        }

        if (pictureListener != null) {
            pictureListener.onNewPicture(view, picture);
        }
    }

    /**
     * Quotes a value as a JavaScript string literal for use in a javascript: URL.
     * Percent signs are encoded because the WebView URL-decodes javascript: URLs.
     */
    private static String toJavaScriptString(String value) {
        // JSONObject.quote adds the quotes and escapes quotes and backslashes. Example: #a%b
        // becomes "#a%25b", which the WebView's URL decoding turns back into "#a%b" inside the
        // script.
        return JSONObject.quote(value).replace("%", "%25");
    }

    private CacheURL rewriteUrlAndNameInRequest(CacheURL url) {
        // This is the same object as url, so the caller's CacheURL also gains the cacheable
        // parameters.
        final CacheURL urlWithCachableParameters = url;
        urlWithCachableParameters.addParameterString(wapediaconfig.getCacheableArticleParameters());
        final CacheURL urlWithNonCachableParameters = new CacheURL(urlWithCachableParameters.toStringWithRef());
        urlWithNonCachableParameters.addParameterString(wapediaconfig.getNonCacheableArticleParameters());
        final CacheURL cacheURL = new CacheURL(wapediaconfig.getServerAddress(), urlWithNonCachableParameters.getFileAndRef());
        // The cache identity holds only the cacheable parameters, so requests that differ only in
        // non-cacheable parameters share one cache entry, while the URL actually fetched carries
        // both sets.
        cacheURL.setCacheIdent("http://null" + urlWithCachableParameters.getFile());
        return cacheURL;
    }

    
    private void handleRedirect(String url) {
        // Relative redirect targets are resolved against the configured server address. The raw
        // string is passed on only when that resolution gives null.
        final CacheURL redirectUrl = new CacheURL(wapediaconfig.getServerAddress(), url);
        if (webViewClient != null) {
            // only shouldOverrideLoading knows how to handle relative links,
            // so let all urls be handled by webViewClient
            String redirectUrlString = redirectUrl.toStringWithoutRef();
            if (redirectUrlString == null) {
                webViewClient.shouldOverrideUrlLoading(this, url);
            } else {
                webViewClient.shouldOverrideUrlLoading(this, redirectUrl.toStringWithoutRef());
            }
        }
    }

    
    /**
     * Resets to LOADMODE_NONE, which reports progress 0, and passes the error to the client with
     * error code 0.
     */
    private void handleError(String description, String debugMessage, String url) {
        setLoadMode(LOADMODE_NONE);
        loadingProgressChange(loadmode);
        if (webViewClient != null) {
            webViewClient.onReceivedError(this, 0, 
                    description,
                    debugMessage,
                    url);
        }
    }

    
    private void handleError(int errorCode, String debugMessage, String url) {
        // TODO: use ResourceString for all errors

        String errorMessage = null;
        // Example: ERROR_404 with debug message "x" gives "code:404; x" and "Page not found". An
        // unlisted code such as 7 gives "unknown error (error code: 7)".
        String debug = "code:" + errorCode + "; ";
        if (debugMessage != null)
            debug += debugMessage;
        switch (errorCode) {
        case NBConnection.ERROR_404:
            errorMessage = "Page not found";
            break;
        case NBConnection.ERROR_TIMEOUT:
            errorMessage = getResources().getString(R.string.error_timeout);
            break;
        case NBConnection.ERROR_CONNECTION:
            errorMessage = getResources().getString(R.string.error_connection);
            break;
        case NBConnection.ERROR_INCOMPLETE_BODY:
        case NBConnection.ERROR_CONNECTION_MISSING:
            errorMessage = getResources().getString(R.string.error_connection);
            break;
        case NBConnection.ERROR_WRONG_CONTENT_TYPE:
            errorMessage = getResources().getString(R.string.error_not_expected_data);
            break;
        }

        // unknown error
        if (errorMessage == null) 
            errorMessage = "unknown error" + " (error code: " + errorCode + ")";

        handleError(errorMessage, debug, url);
    }

    
    private void handleErrorAndAnalyzeContentForErrorMessage(String errorMessage, String debugMessage, String url, String body) {
        // Three cases. An empty body uses the given message. A body longer than 8 characters that
        // starts with "error:" uses the text after the prefix, cut at index 200, so at most 194
        // characters. Any other body is searched for an HTML error marker.
        if (body == null || body.equals("")) { // eg. connection error...
            
            handleError(errorMessage, debugMessage, url);

        } else if (body.length() > 8 && body.substring(0, 6).equals("error:")) {
            // We got an error response via json-ajax-like 

            handleError(body.substring(6, Math.min(200, body.length())), 
                    debugMessage + "; from server simple",
                    url);

        } else { // Here we got very likely an error response from a server (because the content type was not supported)
            // maybe there is a wapedia error message to display? (that happens if someone redirects to some browser-error screen...)
            int htmlMessagePos = body.indexOf("wapedia_error_message");
            // Example: for <div id="wapedia_error_message">Not available</div>, the first '>'
            // after the marker closes the tag and the first '<' starts </div>, so the message is
            // "Not available". The marker must lie beyond index 1.
            if (htmlMessagePos > 1 && 
                    body.indexOf('>', htmlMessagePos) > 0 &&
                    body.indexOf('<', htmlMessagePos) > 0) {

                String message = body.substring(body.indexOf('>', htmlMessagePos) + 1, body.indexOf('<', htmlMessagePos));
                handleError(message, debugMessage + "; from server html", url);

            } else { // Otherwise this was really not expected data
                handleError(errorMessage, debugMessage, url);
            }
        }
    }
    
    
    /**
     * The JSON must hold a string "article", or getString throws JSONException. "metadata" is
     * optional, and when it is absent getMetaData stays unset.
     */
    private WapediaArticle parseWapediaArticle(ResourceItem resitem) throws JSONException {
        final WapediaArticle article = new WapediaArticle();
        article.setResourceItem(resitem);

        /* parse the article JSON object */
        final JSONObject articleobject = new JSONObject(resitem.getContentString());
        final StringBuffer html = new StringBuffer(articleobject.getString("article"));
        article.setHtml(html);

        if (articleobject.has("metadata")) {
            final JSONObject metadata = articleobject.getJSONObject("metadata");
            article.setMetaData(metadata);
        }

        return article;
    }

    /**
     * Parse wapedia article, CSS and everything from resitem.
     * 
     * @param resitem
     * @return WapediaArticle
     * @throws MissingCSSException
     *             if the CSS data is not cached yet; it is requested then.
     * @throws JSONException
     */
    private WapediaArticle parseWapediaArticleAndIncludeCss(ResourceItem resitem) throws MissingCSSException, JSONException {

        final WapediaArticle article = parseWapediaArticle(resitem);

        // integrate metalinks->css
        final StringBuffer headInsert = new StringBuffer();
        if (article.getMetaData() != null) {
            try {
                // The link path is metadata.metalinks.css.link, with &amp; unescaped and the CSS
                // placeholder replaced by the configured parameters. If any level is absent, the
                // JSONException below skips the CSS.
                final String css = article.getMetaData()
                    .getJSONObject("metalinks")
                    .getJSONObject("css")
                    .getString("link")
                    .replace("&amp;", "&")
                    .replace("__APP_REPLACE__CSS_PARAMETERS__", wapediaconfig.getCssParameters());
                // On a cache miss the stylesheet is requested with 90 as its request group, and
                // the throw aborts parsing. MissingCSSException is not a JSONException, so it
                // passes the catch below.
                if (!(cssCacheUrl != null && cssCacheUrl.equals(css) && cssCacheContent != null)) {
                    Message returnMessage = webViewMessageHandler.obtainMessage();
                    returnMessage.what = MESSAGE_SET_CSS;
                    DataRequest request = new DataRequest("http://" + wapediaconfig.getServerName() + css);
                    requestData(request, returnMessage, 90);
                    throw(new MissingCSSException(css));
                } else {
                    headInsert.append("<style type='text/css'>\n<!--\n" + cssCacheContent + "\n--></style>\n");
                }
            } catch (JSONException e) {
                // no css content available, since the JSON object does not exist.
                // this is okay, just silently ignore
            }
        }

        // some hacks for better integration in the HTML code and some API functions...
        final ArticleModifier articleModifier = new ArticleModifier(article.getHtml(), wapediaconfig);
        // The inline <style> block, or an empty string when there is no CSS, replaces the
        // end_of_head marker the ArticleModifier handles.
        articleModifier.setReplacement("end_of_head", headInsert.toString());
        articleModifier.modifyArticle();
        article.setHtml(articleModifier.getText());

        return article;
    }


    private void handleContentAndRequestImages(final ResourceItem resitem) {

        // Cleared on every call, so an article re-run from MESSAGE_SET_CSS is only parked again if
        // its CSS still does not match.
        articleWaitingForCSS = null;

        if (resitem.hasData()) {

            // check if the content is a Wapedia JSON object
            if (resitem.getContentType().startsWith("text/x-wapedia-article")) {

                WapediaArticle article;
                try {
                    article = parseWapediaArticleAndIncludeCss(resitem);
                } catch (MissingCSSException e) {
                    articleWaitingForCSS = resitem;
                    return;
                } catch (JSONException e) {
                    handleError("unable to decode article", 
                            "content-type: " + resitem.getContentType(),
                            resitem.getUrl().toStringWithoutRef());
                    return;
                }
                requestOfCurrentArticle = requestOfLoadingArticle;

                // Articles with no "cache_lifetime" in metadata are cached with the default of 10.
                // Metadata format errors leave the default and skip the prefetch.
                int cache_lifetime = 10;
                if (article != null && article.getMetaData() != null) {
                    this.article = article;

                    // cache time
                    try {
                        if (article.getMetaData().has("cache_lifetime")) 
                            cache_lifetime = article.getMetaData().getInt("cache_lifetime");

                        if (article.getMetaData().has("prefetch") && article.getMetaData().getJSONObject("prefetch").has("url")) {
                            final String prefetchUrl = article.getMetaData().getJSONObject("prefetch").getString("url");

                            // The prefetch URL is resolved against the current article's URL and
                            // rewritten like any article request. Its response comes back as
                            // MESSAGE_SET_PREFETCHED_ARTICLE, with at most one such download in
                            // its group.
                            final DataRequest prefetchRequest = new DataRequest(rewriteUrlAndNameInRequest(new CacheURL(resitem.getUrl(), prefetchUrl)));
                            prefetchRequest.setReturnMessage(webViewMessageHandler.obtainMessage(MESSAGE_SET_PREFETCHED_ARTICLE));
                            prefetchRequest.setMaxDownloadsInSameGroup(1);
                            prefetchRequest.setPriority(WapediaCache.PRIORITY_PREFETCH_ARTICLE);
                            requestData(prefetchRequest, WapediaCache.CLASS_PREFETCH_ARTICLE);
                        }

                    } catch (JSONException e) {
                        // incorrect format: ignore
                    }
                }
                // save article in cache...
                cache.cacheResourceItem(resitem, cache_lifetime);

                // Now load HTML into and then (on newPicture) start loading images into web view
                urlLoaded = new CacheURL("http://null", resitem.getName());
                // Held until handleNewPicture, which jumps to the reference once the HTML has
                // rendered.
                urlLoadedForRefJump = resitem.getUrl();
                currentArticle = resitem;

                // Finally use HTML data to fetch and rewrite image tags. 
                // Afterwards loadingmode switches to LOADMODE_ARTICLE_LOADED
                imageFetcher.init(resitem.getUrl(), article.getHtml());
                // When placeholders are found, the HTML is held back until the cached images
                // respond, through MESSAGE_SET_IMAGE or MESSAGE_IMAGE_CACHE_MISS, and one of those
                // calls showArticle. Without images it is shown at once.
                if (imageFetcher.findImagesAndInsertPlaceholders()) {
                    // placeholders found. request relevant images from cache
                    imageFetcher.requestFromCache(cache, webViewMessageHandler, 
                            MESSAGE_SET_IMAGE, MESSAGE_IMAGE_CACHE_MISS, WapediaCache.CLASS_IMAGE_IN_VISIBLE_ARTICLE,
                            WapediaCache.PRIORITY_OFFSET_IMAGE_IN_VISIBLE_ARTICLE);
                    setLoadMode(LOADMODE_IMAGES_REQUESTED);
                } else {
                    showArticle();
                }
            } else { // error or another (negative) surprise
                // Content that is not an article gets a message chosen by network type, and
                // handleErrorAndAnalyzeContentForErrorMessage may replace it with one found in the
                // body.
                if (wapediaconfig.getNetworkState() == WapediaConfig.NETWORK_MOBILE) {
                    handleErrorAndAnalyzeContentForErrorMessage(
                            getResources().getString(R.string.error_not_expected_data) + "\n\n" + getResources().getString(R.string.error_data_manipulation_mobile),
                            "content-type: " + resitem.getContentType(),
                            resitem.getUrl().toStringWithoutRef(),
                            resitem.getContentString());
                } else {
                    handleErrorAndAnalyzeContentForErrorMessage(
                            getResources().getString(R.string.error_not_expected_data) + "\n\n" + getResources().getString(R.string.error_data_manipulation_wifi),
                            "content-type: " + resitem.getContentType(),
                            resitem.getUrl().toStringWithoutRef(),
                            resitem.getContentString());
                }

            }
        }
    }

    private void showArticle() {
        // Clears the proxy's images from the previous page before the new HTML references new
        // image IDs.
        imageProxy.clear();
        imageFetcher.insertImageData();
        // The mode is set before loading, so handleNewPicture sees LOADMODE_ARTICLE_LOADED and
        // re-arms the scroll stop for the new page.
        setLoadMode(LOADMODE_ARTICLE_LOADED);
        // The article's base URL makes relative links and resources in the HTML resolve against
        // the article's server path.
        loadDataWithBaseURL(
                currentArticle.getUrl().getBase(), 
                imageFetcher.getText().toString(), 
        "text/html", "utf-8", null);
        // Read after the fetcher inserted all data it has, so it counts only the images still
        // expected through the buffer.
        missingImages = imageFetcher.getMissingImagesCount();

        loadingProgressChange(loadmode);
    }

    private ResourceItem decodeBase64ResourceItem(ResourceItem originalResitem) {
        // b64 decoding
        ResourceItem resitem = new ResourceItem(originalResitem);
        try {
            resitem.setContent(Base64.decode(resitem.getContentBytes()));
            resitem.setContentType("text/x-wapedia-article");
        } catch (IOException e) {
            resitem = null;
        }
        return resitem;
    }



    // main method for navigating within articles!
    public void loadUrlCached(DataRequest request, boolean refresh) {
        // The request URL is rewritten before the name is read, so the comparison below uses the
        // rewritten cache name.
        request.setUrl(rewriteUrlAndNameInRequest(request.getUrl()));

        if (cache != null) {
            stopHackState = 0; // disable stop hack for this page.
            CacheURL url = new CacheURL("http://null", request.getName());

            // The same article without refresh only moves to the reference and marks the page
            // visible. onPageFinished is called directly, because no page load takes place.
            if (request.getName() != null && urlLoaded != null
                    && url.equalsWithoutRef(urlLoaded) && !refresh) {
                // only jump to reference

                if (request.getUrl().getRef() != null && !request.getUrl().getRef().equals("")) {
                    loadUrl("javascript:window.location=" + toJavaScriptString("#" + request.getUrl().getRef()) + ";");
                }
                setLoadMode(LOADMODE_ARTICLE_VISIBLE);
                webViewClient.onPageFinished(this, "is not used anyway");
            } else {
                Message returnMessage = webViewMessageHandler.obtainMessage();
                returnMessage.what = CachedWebView.MESSAGE_SET_HTML;

                urlLoading = new CacheURL("http://null/", request.getName());

                // now request the HTML file
                loadmode = LOADMODE_LOADING;
                loadingProgressChange(loadmode);
                // Dropping queued image and article requests keeps downloads for the page being
                // left from competing with the new article.
                cache.delRequestClassFromWaitingQueue(WapediaCache.CLASS_IMAGE_IN_VISIBLE_ARTICLE);
                cache.delRequestClassFromWaitingQueue(WapediaCache.CLASS_VISIBLE_ARTICLE);
                request.setPriority(WapediaCache.PRIORITY_VISIBLE_ARTICLE);
                request.setMaxDownloadsInSameGroup(10);
                // The cache retries a response whose content type does not start with the article
                // type, such as a login or error page.
                request.setRetryIfContentTypeNotStartsWith("text/x-wapedia-article");

                requestData(request, returnMessage, WapediaCache.CLASS_VISIBLE_ARTICLE);
                // Recorded as the loading request, so only its response passes the name check in
                // MESSAGE_SET_HTML.
                requestOfLoadingArticle = request;
            }
        }
    }

    public void loadUrlCached(DataRequest request) {
        loadUrlCached(request, false);
    }
    
    
    /**
     * A string URL is ignored without a cache, and is otherwise loaded without refresh.
     */
    public void loadUrlCached(String url) {
        if (cache != null) {
            DataRequest r = new DataRequest(new CacheURL(url));
            loadUrlCached(r);
        }
    }


    public CacheURL getUrlLoaded() {
        return urlLoaded;
    }

    /**
     * get the last currently loaded ResourceItem (if the view is in
     * LOADMODE_ARTICLE_VISIBLE this is the last visible article)
     */
    public ResourceItem getResourceItem() {
        return currentArticle;
    }


    private void requestData(DataRequest request) {
        // Requests get the license headers only when the "adfree" license is present.
        if (licenseManager != null && licenseManager.isLicensed("adfree")) {
            request.addHttpRequestHeader("X-Wapedia-License-Data", licenseManager.getLicenseData());
            request.addHttpRequestHeader("X-Wapedia-License-Signature", licenseManager.getLicenseSignature());
        }
        cache.requestData(request);
    }
    
    /**
     * The class is stored as the request's group, which is what the WapediaCache class constants
     * are used as here.
     */
    private void requestData(DataRequest request, int requestClass) {
        request.setGroup(requestClass);
        requestData(request);
    }
    
    /**
     * The calls chain: the message is attached, then the group is set, then headers are added and
     * the request goes to the cache.
     */
    private void requestData(DataRequest request, Message returnMessage, int useFor) {
        request.setReturnMessage(returnMessage);
        requestData(request, useFor);
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * The parameter shadows the field, so callers report the mode they pass in.
     */
    public synchronized void loadingProgressChange(int loadmode) {
        int total;
        if (loadmode == LOADMODE_NONE) {
            total = 0;
        } else if (loadmode == LOADMODE_LOADING) {
            total = 10;
        } else if (loadmode == LOADMODE_IMAGES_REQUESTED) {
            total = 20;
        } else if (loadmode == LOADMODE_ARTICLE_LOADED) {
            total = 25;
        } else if (loadmode == LOADMODE_ARTICLE_VISIBLE) {
            if (missingImages <= 0) {
                total = 0;
            } else {
                // Example: with 8 images missing at display and 2 still missing, imageprogress is
                // 0.75, and (int)(70 * 0.75) + 30 gives 82.
                double imageprogress = 0;
                if (missingImages > 0) {
                    imageprogress = 1.0 - ((double)missingImages/(double)imageFetcher.getMissingImagesCount());
                }
                total = (int) (70 * imageprogress) + 30;
            }
        } else {
            total = 0;
        }
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(this, loadmode, total);
        }
    }


    private long getFreeMemory() {
        // Memory the heap can still provide: unused growth room plus the free part of the heap
        // already allocated. Example: max 64 MB, total 40 MB and free 10 MB give 34 MB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    /**
     * Returns -1 for an empty buffer. Proxy entries count as size 0.
     */
    private int getMinSizeInImageBuffer() {
        Iterator<Base64Image> itr = imageBuffer.iterator();
        int min = -1;
        while (itr.hasNext()) {
            Base64Image b64i = itr.next();
            if (min == -1 || b64i.size() < min)
                min = b64i.size();
        }
        return min;
    }



    private void showImage(Base64Image base64image) {
        
        if (base64image.getImageResource() != null) {
            String urlId = imageProxy.addImage(base64image.getImageResource());
            final String javaScriptCommand =
                "javascript:document.getElementById('replace_image_" + base64image.getImageName() + 
                "').src='http://127.0.0.1:" + imageProxy.getPort() + "/imageid/" + urlId + "';";

            WLog.v("imageproxy", "load image by proxy: " + javaScriptCommand);

            this.loadUrl(javaScriptCommand);
        } else {
            // base64encoded data (only here as fallback when the image proxy is not used)
            this.loadUrl(base64image.getJavaScriptCommand());
        }
    }


    // show images...
    private void showImageFromBuffer() {

        // Each pass polls the head and decides two things: show (inject it now) and send (put it
        // back and schedule another pass in 500 ms). An entry with neither is dropped from the
        // buffer.
        if (!imageBuffer.isEmpty()) {
            long d = System.currentTimeMillis() - lastScrollTimestamp;

            final Base64Image base64image = imageBuffer.poll();
            boolean show = false;
            boolean send = false;

            // Before the article is visible, every entry goes back. Entries under 10000 are
            // injected once as soon as the HTML is loaded, and proxy entries pass because their
            // size is 0.
            if (loadmode < LOADMODE_ARTICLE_VISIBLE) {
                send = true;
                if (base64image.getShowCounter() == 0 && base64image.size() < 10000 && loadmode >= LOADMODE_ARTICLE_LOADED ) {
                    show = true;
                    base64image.setShowCounter(1);
                }
            } else { // loadmode >= LOADMODE_ARTICLE_VISIBLE
                // An entry shown in the visible article stays in the buffer for 1 second. If the
                // user scrolled more than 100 ms after it was shown, it is reset to counter 1 and
                // shown again later, because a scroll may leave it undrawn. Otherwise it is
                // dropped.
                if (base64image.getShowCounter() == 2) {
                    if (base64image.getShowTimestamp() + 1000 > System.currentTimeMillis()) {
                        send = true;
                    } else if (lastScrollTimestamp - 100 > base64image.getShowTimestamp()) {
                        base64image.setShowCounter(1);
                        send = true;
                    } else {
                        loadingProgressChange(loadmode);
                    }
                } else if (d < 200) {
                    if (base64image.getShowCounter() == 0 && base64image.size() < 150000 && base64image.getJavaScriptCommand() != null) {
                        show = true;
                        base64image.setShowCounter(1);
                    }
                    send = true;
                } else {
                    // When scrolling has stopped, an entry is injected if it is at most 200000 or
                    // the smallest in the buffer. After the poll, an empty buffer means this entry
                    // was the only one left.
                    if (base64image.size() <= 200000 || base64image.size() <= getMinSizeInImageBuffer() 
                            || imageBuffer.size() <= 0) {
                        show = true;
                        send = true;
                        base64image.setShowCounter(2);
                    } else {
                        show = false;
                        send = true;
                    }
                }
            }


            if (show) {
                // TODO: make next line silently
                WLog.v("imageproxy", "show image from buffer: " + base64image.getImageName());

                base64image.setShowTimestamp(System.currentTimeMillis());
                try {
                    // Example: a 300000 entry is injected only when free memory exceeds 300000 * 4
                    // + 2000000 = 3200000. Below that it is dropped, and entries over 150000 first
                    // run finalization if free memory is under 8000000.
                    if (base64image.size() > 150000 && getFreeMemory() < 8000000)
                        Runtime.getRuntime().runFinalization();

                    if (base64image.size() < 50000 || getFreeMemory() > base64image.size() * 4 + 2000000) {
                        showImage(base64image);
                    } else {
                        // TODO: probably we are in the situation that we've to call the garbage collector...
                        send = false;
                        loadingProgressChange(loadmode);
                    }
                } catch (OutOfMemoryError e) {
                    send = false;
                    // After an OutOfMemoryError the whole buffer is abandoned, and progress is
                    // reported with what was shown.
                    imageBuffer.clear();
                    loadingProgressChange(loadmode);
                }
            }

            // Each call that puts an entry back schedules one more message. Calls from
            // addImageToBuffer can therefore run several chains at once.
            if (send) {
                imageBuffer.add(base64image);
                webViewMessageHandler.sendEmptyMessageDelayed(MESSAGE_TRY_TO_SHOW_IMAGE, 500);
            } else {
                if (imageBuffer.isEmpty())
                    imageProxy.clear();
            }
        }
    }

    /**
     * Resources without bytes are ignored. Each accepted image triggers a buffer pass at once, and
     * that pass may start a paced loop.
     */
    private void addImageToBuffer(ResourceItem imageResource) {

        if (imageResource.getContentBytes() != null) {
            int len = imageResource.getContentBytes().length;

            if (imageProxy.useProxy()) {
                // use image proxy

                // TODO: what about too small images...?

                imageBuffer.add(new Base64Image(imageResource.getName(), imageResource));

            } else {
                // use base64 to load image

                // TODO: other handling of too small images...?

                String base64command = null;
                // Non-image content gets a fixed data URL in place of the bytes, so the
                // placeholder element is still replaced.
                if (!imageResource.getContentType().startsWith("image")) {
                    // when image could not be loaded... (TODO: just drop the link?)
                    base64command = "javascript:document.getElementById('replace_image_" + imageResource.getName() + "').src='data:image/png;base64,nix';";
                } else {
                    // The encoder wraps the Base64 text between the script prefix and the closing
                    // "';", giving one javascript: command that sets the element's src to a data
                    // URL of the image's own content type.
                    base64command = Base64.encodeBytes(imageResource.getContentBytes(), len, 
                            "javascript:document.getElementById('replace_image_" + imageResource.getName() + "').src='data:" + imageResource.getContentType() + ";base64,", "';");
                }
                imageBuffer.add(new Base64Image(imageResource.getName(), base64command));
            }

            showImageFromBuffer();
        }

    }

}
