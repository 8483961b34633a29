/*
 * Runs the main screen, a cached web view showing articles framed by a search bar, a bottom bar of
 * navigation buttons, an ad bar and a collapsible list of related links. Navigation requests from
 * intents, menus, keys, the history stack, the web view client and page JavaScript mostly end in
 * loadUrl, which normalises the path, pushes the visible page onto History and hands a DataRequest
 * to the CachedWebView. When the page finishes, loadingFinished stores the article, parses its
 * metadata and refreshes the bars. Shared fields such as last_url, currentsite, viewmode,
 * scrollpos, pageLoading and tempShowBars decide what the update*Bar methods show, so a change to
 * them needs a following bar update. Work from timers and the JavaScript bridge is posted to
 * myMessageHandler so it runs on the UI thread.
 */
package com.fendelix.wapedia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.activities.SearchActivity;
import com.fendelix.wapedia.android.activities.SearchbarPopup;
import com.fendelix.wapedia.android.license.LicenseManager;
import com.fendelix.wapedia.android.tools.UrlCleanup;
import com.fendelix.wapedia.android.tools.WLog;
import com.fendelix.wapedia.android.wapediacache.CachedWebView;
import com.fendelix.wapedia.android.wapediacache.CachedWebViewClient;
import com.fendelix.wapedia.android.wapediacache.WapediaArticle;
import com.fendelix.wapedia.android.wapediacache.WapediaCache;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activity extends Activity {

	/**
	 * Read at the very start of onCreate, before super.onCreate and before any view is inflated,
	 * so that every resource string and layout is resolved in the chosen language; with null the
	 * device configuration is left untouched.
	 */
	final static String localization = null; // forces this locale when not null, for example "fr"
	final static String appflavour = "";
	
    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult; a result
     * arriving with any other code, such as the 0 used by openSearchActivity, matches no case and
     * is ignored.
     */
    public static final int REQUEST_CODE_SEARCHBARPOPUP = 1;
    public static final int REQUEST_CODE_PREFERENCES = 42;
    public static final int REQUEST_CODE_BOOKMARKS = 43;
    public static final int REQUEST_CODE_PLUGIN = 44;

    /**
     * Values of Message.what dispatched by myMessageHandler; arg1, arg2 and obj carry the payload
     * described at each case.
     */
    public static final int MESSAGE_UPDATE_METADATA = 1;
    public static final int MESSAGE_CLEAR_HISTORY = 2;
    public static final int MESSAGE_OPEN_URL = 3;
    public static final int MESSAGE_REDRAW_BARS = 5;
    public static final int MESSAGE_MAYBE_LONGPRESS = 6;
    public static final int MESSAGE_COMMIT_SUICIDE = 7;
    public static final int MESSAGE_FIND_PLUGINS_WITH_COUNTDOWN = 11;

    /**
     * Menu item ids for the context menus; they must stay below 100, because onContextItemSelected
     * treats ids from 100 to 199 as entries of the recent-wikis menu.
     */
    public static final int SUBMENU_LANGUAGE = 1;
    public static final int SUBMENU_OTHERWIKIS = 2;
    public static final int SUBMENU_PREFERENCES = 3;
    public static final int SUBMENU_HISTORY = 4;
    public static final int SUBMENU_SHARE_MORE = 5;
    public static final int SUBMENU_OPEN_BROWSER = 6;
    public static final int SUBMENU_BOOKMARKS = 7;
    public static final int SUBMENU_TWITTER = 8;
    public static final int SUBMENU_FACEBOOK = 9;
    public static final int SUBMENU_VZNET = 10;
    public static final int SUBMENU_RELOAD = 11;
    public static final int SUBMENU_QUIT = 12;
    public static final int SUBMENU_HELP = 13;
    
    //define view modes
    public static final int VIEWMODE_BROWSER = 1;
    /**
     * Only VIEWMODE_BROWSER and VIEWMODE_CONNECTIONS are ever stored by setViewmode; the other
     * values are only tested by the bar-visibility logic in updateSearchBar and updateBottomBar.
     */
    public static final int VIEWMODE_CONNECTIONS = 5;
    public static final int VIEWMODE_LINEAR = 3;
    public static final int VIEWMODE_LIST = 6;
    public static final int VIEWMODE_SECONDWEBVIEW = 4;

    /**
     * Bar controllers created in setupLayout; the update*Bar methods feed them scroll position,
     * page length and visibility mode on every relevant event.
     */
    AdBar adBar;
    Bottombar bottomBar;
    NavigationButtons naviButtons;
    EditText searchbox;

    /**
     * Stays null until setupLayout inflates the layout, so getWebView must not be used before
     * onCreate has called setupLayout.
     */
    CachedWebView webview = null;
    ProgressBar progressbar;
    Database db;

    Searchbar searchBar;
    /**
     * Set to 1 when the user toggles the bars into view with a short MENU press; a touch on the
     * web view, a new load, a list-mode start, a configuration change or BACK sets it back to 0.
     */
    int tempShowBars = 0;

    /**
     * Site code used by loadUrl to turn a bare article name into "/site/name"; it is replaced by
     * the sitecode from each article's metadata and persisted to preferences.
     */
    String currentsite = "";
    /**
     * Path of the page currently on screen; set from the finished load, persisted as a preference
     * and in the saved instance state, and pushed onto history by the next loadUrl.
     */
    String last_url = "";
    /**
     * Normalised path of the most recent request; loadUrl compares it with last_url to tell a
     * repeat of the current page from a real navigation.
     */
    String currentloading_url = "";
    String loaded_url = "";
    boolean imagesMissing = false;
    /**
     * Current screen mode; setViewmode is the only place that switches it, running the stop and
     * start routines for the old and new mode.
     */
    int viewmode = VIEWMODE_BROWSER;
    int viewModeDelayed = 0;
    private SharedPreferences app_preferences = null;
    String sitename = "";
    String searchhint = "";
    WapediaArticle article = null;

    /**
     * Stylesheet link taken from the article metadata by parseMetadata; kept across loads until a
     * later article supplies another.
     */
    String css = null;

    /**
     * Last vertical offset reported by the scroll listener; the bars use it to decide whether to
     * slide in or out.
     */
    int scrollpos = 0;
    /**
     * Scroll offset to restore after goBack; the picture listener applies it on the first drawn
     * frame and then resets it to 0 so it is applied once.
     */
    int scrollToY = 0;
    int currentbarpos = 0;
    /**
     * Starts at -1 so the first scroll report can never match the stored length and always
     * refreshes the bars.
     */
    int pagelength = -1;
    /**
     * Default site captured right before the preferences screen opens, so onActivityResult can
     * tell whether the user changed it.
     */
    String olddefaultsite = null;

    /**
     * True from the start of loadUrl until loadingFinished; while true the search bar stays
     * visible and the bottom bar may scroll in even without article metadata.
     */
    private boolean pageLoading = false;

    /**
     * Key code of the last key press whose release onKeyUp should act on; -1 makes onKeyDown stop
     * overwriting it after a MENU long press, and 0 means nothing is tracked.
     */
    int track_key = 0;
    /**
     * Incremented on every BACK or MENU press that schedules a long-press check and on every key
     * release, so a delayed check fires only if no other key event happened in between.
     */
    int track_key_long_counter = 0;
    /**
     * BACK or MENU code waiting for its long-press check; non-zero values stop key repeats from
     * scheduling further checks.
     */
    int track_key_long = 0;
    /**
     * Counts BACK presses at the bottom of the history: the first shows a notice, the next one
     * quits.
     */
    int exitcounter = 0;
    int startLoadingTimestamp = 0;
    long lastScrollTimestamp = 0;
    /**
     * Last URL handled by the web view client; a repeat of it within two seconds is ignored.
     */
    String lastInterceptedUrl = "";
    
    WapediaConfig wapediaconfig = null;
    WapediaCache cache = null;
    CacheConfig cacheConfig = null;
    LicenseManager licenseManager = null;

    /**
     * Numbers of loads started and of error dialogs shown; both are included in the bug report
     * text.
     */
    int counter_requests = 0;
    int counter_errors = 0;

    /**
     * Stack of previously visible URLs with their scroll offsets; it is saved as JSON across
     * configuration restarts.
     */
    History history = new History();

    /**
     * Runs on the Timer's own thread, so it only posts MESSAGE_REDRAW_BARS and leaves all view
     * work to the handler on the UI thread.
     */
    private final class UpdateBarsTimerTask extends TimerTask {
        @Override
        public void run() {
            WLog.v("Wapedia","adbar updatebarstimer");
            myMessageHandler.sendEmptyMessage(MESSAGE_REDRAW_BARS);
        }
    }

    /**
     * Created while the activity object is built on the main thread, so it is bound to the main
     * looper and every case below may touch views; timers, the JavaScript bridge and the ad bar
     * post to it.
     */
    Handler myMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WLog.v("activity", "incoming message:"+msg.what);
            switch (msg.what) {
                // Re-reads the current article's metadata; startBrowserMode posts this 500 ms
                // after returning to the browser.
                case MESSAGE_UPDATE_METADATA: {
                    parseMetadata();
                    break;
                }
                case MESSAGE_CLEAR_HISTORY: {
                    // The clear runs on the UI thread, after which the screen returns to the
                    // browser.
                    db.clearHistory();
                    setViewmode(VIEWMODE_BROWSER);
                    break;
                }
                case MESSAGE_OPEN_URL: {
                    // obj must be a CacheURL; the toast uses the URL without its anchor while the
                    // load keeps the anchor, so the page can jump to it.
                    CacheURL articleUrl = (CacheURL) msg.obj;
                    showTitleToastByUrl(articleUrl.toStringWithoutRef());
                    loadUrl(articleUrl.getFileAndRef());
                    break;
                }
                case MESSAGE_REDRAW_BARS: {
                    // The ad bar is forced here while the other two bars only update when their
                    // state calls for it.
                    updateSearchBar(false);
                    updateBottomBar(false);
                    updateAdBar(true);
                    break;
                }
                case MESSAGE_MAYBE_LONGPRESS: {
                    // arg1 is the key code and arg2 the counter value captured when the press was
                    // registered.
                    handleLongKeyPress(msg.arg1,msg.arg2);
                    break;
                }
                case MESSAGE_FIND_PLUGINS_WITH_COUNTDOWN: {
                    // arg1 is the number of repeats left: a countdown started at 20 is handled at
                    // 20, 19, and so on down to 0, reposting itself every 8 seconds, and ends when
                    // the message carrying -1 arrives; a licensed state stops the chain early.
                    if (msg.arg1<0) break;
                    WLog.v("activity", "plugin search countdown: message received: "+msg.arg1);
                    if (!licenseManager.isLicensed("adfree")) {
                        myMessageHandler.sendMessageDelayed(myMessageHandler.obtainMessage(MESSAGE_FIND_PLUGINS_WITH_COUNTDOWN,msg.arg1-1,0), 8000);
                        licenseManager.requestLicenseIfNecessary();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns true when the intent led to a navigation or was a search action, which makes
     * onCreate skip restoring the last page; license updates, unknown intents and unmatched links
     * return false. The extras-based actions are tested before the URI schemes, so an intent
     * carrying both is treated by its extras.
     */
    public boolean handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            WLog.v("Wapedia","icoming ACTION_SEARCH: "+intent.getStringExtra(SearchManager.QUERY));
            return true;
        }
        else if ((intent.getStringExtra("action") != null) && (intent.getStringExtra("action").equals("update_license"))) {
            // A missing code reads as -1 and matches neither branch; code 0 clears the license,
            // code 1 is accepted only with both signed data and signature present.
            int licenseCode = intent.getIntExtra("code", -1);
                WLog.v("activity","got license update trigger: "+licenseCode+"; "+intent.getStringExtra("signed_data")+"; "+intent.getStringExtra("signature"));
                if (licenseManager != null) {
                    WLog.v("activity","license manager exists");
                    if ((licenseCode==0) || ((licenseCode==1) && (intent.getStringExtra("signed_data")!=null) && (intent.getStringExtra("signature")!=null))) {
                        boolean justLicensed = false;
                        // Only a successful code-1 update can make justLicensed true; a cleared
                        // license never triggers a reload.
                        if (licenseCode==1) justLicensed = licenseManager.setLicense(1,intent.getStringExtra("signed_data"),intent.getStringExtra("signature"));
                        else if (licenseCode==0) licenseManager.setLicense(0,null,null);
                        if (justLicensed && last_url!=null) {
                            // reload the page so it is shown without ads
                            loadUrl(last_url, true);
                            Toast.makeText(this, "Removing ads...", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        }
        else if ((intent.getStringExtra("action") != null) && (intent.getStringExtra("action").equals("searchbarpopup_response"))) {
            if (intent.getStringExtra("more_button")!=null) {
                // The same request as the "more" entry of the search bar popup result: the wiki
                // list in the default site's language.
                String url = "/"+getDefaultSite()+"/Special:AllWikis?forcelang="+getDefaultSite();
                loadUrl(url);
                return true;
            }
        }
        else if (intent.getStringExtra("open_url") != null) {
            WLog.v("Wapedia","open url:"+intent.getStringExtra("open_url"));
            showTitleToastByUrl(intent.getStringExtra("open_url"));
            loadUrl(intent.getStringExtra("open_url"));
            return true;
        }
        else if ((intent!=null) && (intent.getScheme()!=null) && (intent.getScheme().equals("http"))) {
            // Turns an encyclopedia link into an internal path: for host "fr." followed by the
            // checked domain and path "/wiki/Paris", the first label "fr" becomes currentsite and
            // the six-character "/wiki/" prefix is cut, giving "/fr/Paris".
            Uri intentUri = intent.getData();
            String intentHost = intentUri.getHost();
            String intentPath = intentUri.getPath();
            WLog.v("Wapedia","INTENT path:"+intentPath);
            int intentHostFirstDot = intentHost.indexOf(".");
            // A host without a dot, or starting with one, has no site label and is left unhandled.
            if (intentHostFirstDot>0) {
                String intentHostDomain = intentHost.substring(intentHostFirstDot+1);
                WLog.v("Wapedia","INTENT domain:"+intentHostDomain);
                if (intentHostDomain.equals("wikipedia.org") && intentPath.startsWith("/wiki/")) {
                    String intentHostFirstHost = intentHost.substring(0,intentHostFirstDot);
                    WLog.v("Wapedia","INTENT first host:"+intentHostFirstHost);
                    String intentArticleName = intentPath.substring(6);
                    WLog.v("Wapedia","INTENT article:"+intentArticleName);                    
                    currentsite = intentHostFirstHost;
                    last_url = "/"+currentsite+"/"+intentArticleName;                    
                    showTitleToastByUrl(last_url);
                    loadUrl(last_url);
                    return true;
                }
                else if (intentHost.equals("wiki-mirror.example") || intentHost.equals("wiki-alt.example")) {
                    showTitleToastByUrl(intentPath);
                    loadUrl(intentPath);
                    return true;
                }
            }
        }
        else if ((intent!=null) && (intent.getScheme() != null) && (intent.getScheme().equals("content"))) {
            Uri intentUri = intent.getData();
            if (intentUri.getHost().equals("wapedia")) {
                String intentPath = intentUri.getPath();
                if (intentPath.startsWith("/bookmarksid/")) {
                    // "/bookmarksid/" is 13 characters long, so the remainder is the numeric
                    // database row id passed to Integer.parseInt.
                    String url = db.getUrlById(Integer.parseInt(intentPath.substring(13)));
                    if (url==null) {
                        // An id with no stored URL falls back to the default site's start page,
                        // and the intent still counts as handled.
                        loadUrl("/"+getDefaultSite()+"/");
                    }
                    else {
                        showTitleToastByUrl(url);
                        loadUrl(url);
                    }
                    return true;
                }
                else if (intentPath.startsWith("/gotositecodebybookmarkid/")) {
                    // "/gotositecodebybookmarkid/" is 26 characters long, so the remainder is the
                    // numeric row id whose site start page is opened.
                    WLog.v("Wapedia","gotositecodebybookmarkid:"+intentPath.substring(26));
                    String url = db.getSiteUrlById(Integer.parseInt(intentPath.substring(26)));
                    showTitleToastByUrl(url);
                    loadUrl(url);
                    return true;
                }
                WLog.v("Wapedia","intent path:"+intentPath);
            }
            WLog.v("Wapedia","unknown incoming intent:"+intent.getData());
        }
        else if (intent!=null) {
            WLog.v("Wapedia","unknown incoming intent:"+intent.getData());
        }
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the updated configuration is used when the activity's
        // resources are first read.
        if (localization != null) {
            String languageToLoad  = localization;
            Locale locale = new Locale(languageToLoad); 
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        super.onCreate(savedInstanceState);
        
        // Order matters: the license manager needs the config and the config then holds the
        // manager; the cache configuration is derived from the config before WapediaCache is
        // built; setupLayout needs the cache and config for the web view and is also where
        // app_preferences is assigned, so preference reads below depend on it.
        wapediaconfig = new WapediaConfig(this, this.getWindowManager(), this.getResources());
        licenseManager = new LicenseManager(this, wapediaconfig);
        wapediaconfig.setLicenseManager(licenseManager);
        licenseManager.loadLicenseFromCache();

        cacheConfig = new CacheConfig();
        cacheConfig.setUserAgent(wapediaconfig.getUserAgent());
        cacheConfig.setDatabaseDirectory(WapediaCache.getDatabasePath());
        wapediaconfig.updateCacheConfig(cacheConfig);
        cache = new WapediaCache(this, cacheConfig);

        setupViews();
        setupLayout();

        // The database is opened before handleIntent, because bookmark intents look up URLs in it.
        db = new Database(this);
        db.open();
        Intent intent = getIntent();

        if (handleIntent(intent)) {
            // do nothing if intent is being handled
        }
        else {
            // The stored system language differs from the current one, so the default language is
            // reset to it and the new default site's start page is opened instead of the last
            // page.
            if (!app_preferences.getString("last_systemlanguage","").equals(wapediaconfig.getSystemLanguage())) {
                WLog.v("Wapedia", "changed syslang:" + wapediaconfig.getSystemLanguage());
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("default_language", wapediaconfig.getSystemLanguage());
                editor.commit();
                last_url = "/" + getDefaultSite() + "/";
                currentsite = getDefaultSite();
                loadUrl(last_url);
            } else if (savedInstanceState == null) {
                if (wapediaconfig.isNewUpdateMessageAvailable()) {
                    // A pending update message takes precedence over the last page, and the flag
                    // is cleared so it is shown once.
                    last_url = "/" + getDefaultSite() + "/Special:AndroidUpdate?update_message=" + wapediaconfig.getUpdateMessageID();
                    wapediaconfig.setNoNewUpdateMessageAvailable();
                } else {
                    last_url = app_preferences.getString("last_url", "/" + getDefaultSite() + "/");
                }
                // Any stored value not beginning with '/' is replaced by the default start page,
                // since loadUrl would otherwise resolve it as an article name.
                if (last_url.charAt(0) != '/') last_url = "/" + getDefaultSite() + "/";
                currentsite = app_preferences.getString("currentsite", getDefaultSite());
                showTitleToastByUrl(last_url);
                // ignoreExpire=true loads the resumed page from the cache when present instead of
                // checking the network first.
                loadUrl(last_url, false, false, true);
            }
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("last_systemlanguage",wapediaconfig.getSystemLanguage());
            // The editor has not been committed yet, so this still reads the old value; empty
            // means no earlier run recorded a language, and the default language is then set from
            // the system language as well.
            if (app_preferences.getString("last_systemlanguage","").equals("")) {
                editor.putString("default_language",wapediaconfig.getSystemLanguage());
            }
            editor.commit();
        }
        // Runs on every path, including handled intents, so an update message shown once is not
        // offered again later.
        wapediaconfig.setNoNewUpdateMessageAvailable();
    }
    @Override
    public void onNewIntent(Intent intent) {
        WLog.v("Wapedia","INTENTTEST");
        handleIntent(intent);
    }

    public void setupViews() {
    }
    /**
     * The layout is chosen by device type, and default preference values are written without
     * overwriting existing ones before the shared preferences are fetched.
     */
    public void setupLayout() {
        if (wapediaconfig.getDeviceType() == WapediaConfig.DEVICETYPE_TABLET) setContentView(R.layout.main_tablet);
        else setContentView(R.layout.main_phone);
        PreferenceManager.setDefaultValues(this, R.xml.wapedia_preferences, false);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        JavascriptConnector js = new JavascriptConnector();

        webview = (CachedWebView) findViewById(R.id.webview);
        webview.setCache(cache);
        webview.setWapediaConfig(wapediaconfig);
        webview.getSettings().setJavaScriptEnabled(true);
        if (wapediaconfig.getFirmwareVersion() == 8) webview.enableStopHack();
        webview.setWebViewClient(new WapediaWebViewClient());
        webview.setVisibility(WebView.VISIBLE);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.setHorizontalScrollBarEnabled(false);
        // Page scripts reach JavascriptConnector under the name "androidapp"; WebView calls such
        // methods off the UI thread, which is why they post messages instead of touching views.
        webview.addJavascriptInterface(js, "androidapp");
        webview.setWebChromeClient(new WapediaChromeClient());
        webview.getSettings().setPluginsEnabled(false);

        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Each touch delays the cache's background saving by 500 ms; the first touch after a MENU
        // toggle hides the temporarily shown bars, and in a list mode the touch returns to the
        // browser and is consumed so the page does not react to it.
        webview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                cache.delayBackgroundSaving(500);
                boolean ret = false;
                if (tempShowBars == 1) {
                    tempShowBars = 0;
                    updateBottomBar(false);
                    updateSearchBar(false);
                }
                if (viewmode != VIEWMODE_BROWSER) {
                    setViewmode(VIEWMODE_BROWSER);
                    ret = true;
                }
                return ret;
            }
        });
        webview.setOnScrollListener(new CachedWebView.OnScrollListener() {

			// Bars are refreshed only near the edges: with density 1.5 the top horizon is 225 px,
			// so the top bars update only while the old or new offset is within the first 225 px.
			// For a 3000 px page in an 800 px view with 50 px bottom spacing, the limit is 2150,
			// so a scroll from 2000 to 2100 leaves the bottom bar alone and one from 2100 to 2200
			// updates it.
			public boolean onScroll(int pos, int length,  int height) {
                int tophorizon = (int)(150*wapediaconfig.getResDensity());
                if (pos!=scrollpos) lastScrollTimestamp = System.currentTimeMillis();
                // A report with unchanged offset and length changes nothing, so it returns before
                // touching the bars or the cache timer.
                if ((pos==scrollpos) && (length == pagelength)) return true;
                int oldscrollpos = scrollpos;
                scrollpos = pos;
                pagelength = length;
                // Both offsets lie below the horizon, so the top bars keep their state.
                if ((pos >= tophorizon) && (oldscrollpos >= tophorizon)) ;
                else {
                    updateSearchBar(false);
                    updateAdBar(false);
                }
                if ((pos <= pagelength-height-wapediaconfig.getSpacingBottom()) && (oldscrollpos <= pagelength-height-wapediaconfig.getSpacingBottom())) ;
                else {
                updateBottomBar(false);
                }
                cache.delayBackgroundSaving(1000);
                return true;
            }
        });
        // SPACE pages down, and false is returned so the web view still receives the key.
        webview.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SPACE)) {
                    getWebView().pageDown(false);
                }
                return false;
            }
        });

        webview.setOnProgressChangeListener(new CachedWebView.OnProgressChangeListener() {
            // Each progress step refreshes the progress bar and the bars; once the article itself
            // has loaded the ad bar is told, before its regular update.
            public void onProgressChanged(CachedWebView view, int loadmode, final int progress) {
                progressbar.setProgress(progress);
                bottomBar.forceUpdate();
                updateBottomBar(false);
                searchBar.applyLayout();
                if (loadmode==CachedWebView.LOADMODE_ARTICLE_LOADED) adBar.setStatusArticleLoaded();
                updateAdBar();
            }
        });
        webview.setPictureListener(new CachedWebView.CachedPictureListener() {
            // The restored offset can only be applied after the page has been drawn, so it is done
            // on the first new picture and cleared; the bar redraw is posted 10 ms later so it
            // runs after this callback.
            public void onNewPicture(CachedWebView view, Picture picture) {
                if (scrollToY>0) {
                    WLog.v("history","scroll to:"+scrollToY);
                    getWebView().scrollTo(0,scrollToY);
                    scrollToY = 0;
                }
                myMessageHandler.sendEmptyMessageDelayed(MESSAGE_REDRAW_BARS, 10);
            }
        });
        webview.setLicenseManager(licenseManager);
        ImageView button = (ImageView) findViewById(R.id.logo_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSearchbarPopupActivity();
            }
        });

        ImageView bookmarksbutton = (ImageView) findViewById(R.id.bookmarksbutton);
        bookmarksbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openBookmarks(false);
            }
        });

        searchbox = (EditText) findViewById(R.id.searchbox);
        searchbox.setSingleLine(true);
        searchbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSearchActivity();
            }
        });
        // Consuming every touch keeps the box from taking focus and raising the keyboard; search
        // input always happens in the separate search activity.
        searchbox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                openSearchActivity();
                return true;
            }
        });
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setMax(100);

        // The navigation buttons live in the search bar on tablets and in the bottom bar on
        // phones, so only one of the two bars receives them.
        if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
            naviButtons = new NavigationButtons(findViewById(R.id.searchbar_navibuttons),wapediaconfig);
        } else {
            naviButtons = new NavigationButtons(findViewById(R.id.bottombar),wapediaconfig);
        }
        searchBar = new Searchbar(findViewById(R.id.searchbar),wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET ? naviButtons : null,wapediaconfig);

        bottomBar = new Bottombar(this, (WapediaLinearView) findViewById(R.id.bottombar), findViewById(R.id.mainview), wapediaconfig, wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET ? null : naviButtons);
        bottomBar.applyLayout();

        adBar = new AdBar(this,(WapediaLinearView) findViewById(R.id.adbar), wapediaconfig, myMessageHandler);

        WapediaLinearView bottombarview = (WapediaLinearView) findViewById(R.id.bottombar);
        // The empty listener makes the bar clickable so taps on its background stay with it.
        bottombarview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        // The long-click listener below returns true, so a long press on BACK opens the history
        // list rather than a context menu.
        registerForContextMenu(findViewById(R.id.button_back));

        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap goes back only when the button is enabled and the history has an earlier
                // entry.
                if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_BACK) && history.canGoBack()) goBack();
            }
        });

        button_back.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                openBookmarks(true);
                return true;
            }
        });

        ImageView button_connections = (ImageView) findViewById(R.id.button_connections);
        button_connections.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_CONNECTIONS)) {
                // Acts as a toggle: from any list mode back to the browser, from the browser into
                // the connections list.
                if (viewmode != VIEWMODE_BROWSER) setViewmode(VIEWMODE_BROWSER);
                else setViewmode(VIEWMODE_CONNECTIONS);
                }
            }
        });

        ImageView button_share = (ImageView) findViewById(R.id.button_share);
        button_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_SHARE)) shareMore();
            }
        });

        ImageView button_goto = (ImageView) findViewById(R.id.button_goto);
        registerForContextMenu(findViewById(R.id.button_goto));
        button_goto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short tap triggers the long-click path, which shows the context menu
                // registered above, so the menu opens on a single tap.
                if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_GOTO)) findViewById(R.id.button_goto).performLongClick();
            }
        });

        ImageView button_more = (ImageView) findViewById(R.id.button_more);
        registerForContextMenu(findViewById(R.id.button_more));
        button_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_MORE)) findViewById(R.id.button_more).performLongClick();
            }
        });
        // The theme is applied before the first bar updates so the bars are drawn in their final
        // colours.
        applyThemeSettings();
        updateBottomBar(false);
        updateSearchBar(false);
        updateAdBar(true);
    }

    // Save history and keep it saved between rotation switches
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The history is stored as a JSON string because the Bundle cannot hold the History object
        // itself; the web view adds its own state to the same Bundle.
        super.onSaveInstanceState(outState);
        outState.putString("last_url", last_url);
        if (currentsite != null && !currentsite.equals("")) outState.putString("currentsite", currentsite);
        outState.putInt("viewmode",viewmode);
        outState.putString("historyjson",history.toJSONObject().toString());
        // webview state
        getWebView().saveState(outState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing "viewmode" key reads as 0, which setViewmode treats as the browser; in the
        // browser the page is reloaded through the cache, in list mode the web view's saved state
        // is restored instead.
        super.onRestoreInstanceState(savedInstanceState);

        // get history
        last_url = savedInstanceState.getString("last_url");
        currentsite = savedInstanceState.getString("currentsite");
        try {
            String historystring = savedInstanceState.getString("historyjson");
            WLog.v("history", "restore:" + historystring);            
            if (historystring != null) history.fromJSONObject(new JSONObject(historystring));
        } catch (JSONException e) { }
        int newviewmode = savedInstanceState.getInt("viewmode");
        setViewmode(newviewmode);
        if (viewmode == VIEWMODE_BROWSER) loadUrl(last_url);
        else getWebView().restoreState(savedInstanceState);
    }
    @Override
    public void onStart() {
        // Each start restarts the ad bar and asks the license manager to check the license if it
        // needs to.
        super.onStart();
        WLog.v("Wapedia", "onstart");
        adBar.start();
        licenseManager.requestLicenseIfNecessary();
    }
    @Override
    public void onStop() {
        adBar.stop();
        WLog.v("Wapedia", "onstop");
        // Web view and cache cleanup run before super.onStop, while the activity is still in a
        // consistent state.
        getWebView().cleanup();
        adBar.stop();
        cache.cleanup();
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        WLog.v("Wapedia", "ondestroy");
        // The cache is shut down and the database closed here; the expire timer is scheduled
        // afterwards with the activity as context.
        cache.quit();
        db.close();
        getWebView().stop();
        WapediaCache.setExpireTimer(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus on resume keeps the soft keyboard from appearing for the search box.
        searchbox.clearFocus();
        adBar.start();

        WLog.v("Wapedia", "onresume");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViews();
        bottomBar.invalidatePositions();
        // The old language is captured before calculateSystemLanguage recomputes it, so the two
        // can be compared below.
        String oldsystemlanguage = this.wapediaconfig.getSystemLanguage();
        wapediaconfig.calculateResolution();
        wapediaconfig.calculateSystemLanguage();
        tempShowBars = 0;
        bottomBar.forceUpdate();
        searchBar.forceUpdate();
        updateBottomBar(false);
        updateSearchBar(false);
        bottomBar.applyLayout();
        updateAdBar(true);
        
        // A second redraw is scheduled one second later because the new layout sizes may not be
        // known yet; the timer task posts to the handler instead of drawing itself.
        Timer timer = new Timer();
        timer.schedule(new UpdateBarsTimerTask(), 1000);
        // A language change resets the default language and opens the new default site's start
        // page, as onCreate does at start-up.
        if (!oldsystemlanguage.equals(wapediaconfig.getSystemLanguage())) {
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("default_language",wapediaconfig.getSystemLanguage());
            editor.commit();
            last_url = "/"+getDefaultSite()+"/";
            currentsite = getDefaultSite();
            loadUrl(last_url);
        }
    }

    @Override
    public boolean onSearchRequested() {
        openSearchActivity();
        return false;
    }

    public void openSearchActivity() {
        Intent i = new Intent(this, SearchActivity.class);
        // The search screen receives the current site and, when the article metadata has one, its
        // history subtitle as the site name.
        i.putExtra("set_site", currentsite);
        try {
            if (article!=null && article.getMetaData()!=null && article.getMetaData().has("historysubtitle")) {
                i.putExtra("set_sitename", article.getMetaData().getString("historysubtitle"));
            }
        } catch (JSONException ex) {} 
        startActivityForResult(i, 0);
    }

    public void openSearchbarPopupActivity() {
        Intent i = new Intent(this, SearchbarPopup.class);
        i.putExtra("mode", "main");
        startActivityForResult(i, REQUEST_CODE_SEARCHBARPOPUP);
    }

    public void openBookmarks(Boolean openhistory) {
        // Nothing opens without article metadata; extras are filled in order until a key is
        // missing, since getString then throws and the rest are skipped, but the screen still
        // opens.
        if (article!=null && article.getMetaData()!=null) {
            Intent i = new Intent(this, Bookmarks.class);
            try {
                i.putExtra("articleid", article.getMetaData().getString("articleid"));
                i.putExtra("title", article.getMetaData().getString("showtitle"));
                i.putExtra("sitecode", article.getMetaData().getString("sitecode"));
                i.putExtra("subtitle", article.getMetaData().getString("historysubtitle"));
                i.putExtra("url", article.getMetaData().getString("url_article"));
                if (openhistory) i.putExtra("openhistory", 1);
            } catch (Exception ex) {}
            // Key tracking is cleared before and after the start, so the key release that follows
            // a long BACK press is not taken as a short press.
            track_key = 0;
            startActivityForResult(i, REQUEST_CODE_BOOKMARKS);
            track_key = 0;
        }
    }
    public void applyThemeSettings() {
        	ColorDrawable dividerColor;
            // Only the value "black" selects the dark colours; any other value, including the
            // default "white", selects the light ones.
            if (app_preferences.getString("theme", "white").equals("black")) {
                    findViewById(R.id.spacingbar_top).setBackgroundColor(0xff555555);
                    findViewById(R.id.spacingbar_bottom).setBackgroundColor(0xff555555);
                    findViewById(R.id.bottomline).setBackgroundColor(0xff555555);
                    getWebView().setBackgroundColor(Color.BLACK);
                    getWebView().setVerticalFadingEdgeEnabled(false);
                    findViewById(R.id.listview).setBackgroundColor(Color.BLACK);
                    ((ExpandableListView)findViewById(R.id.listview)).setCacheColorHint(Color.BLACK);
                    dividerColor = new ColorDrawable(0xff555555);
            }
            else {
                    findViewById(R.id.spacingbar_top).setBackgroundColor(0xff888888);
                    findViewById(R.id.spacingbar_bottom).setBackgroundColor(0xff888888);
                    findViewById(R.id.bottomline).setBackgroundColor(0xff888888);
                    getWebView().setBackgroundColor(Color.WHITE);
                    getWebView().setVerticalFadingEdgeEnabled(true);
                    findViewById(R.id.listview).setBackgroundColor(Color.WHITE);
                    ((ExpandableListView)findViewById(R.id.listview)).setCacheColorHint(Color.WHITE);
                    dividerColor = new ColorDrawable(0xff999999);
            }
            ((ExpandableListView)findViewById(R.id.listview)).setChildDivider(dividerColor);
            ((ExpandableListView)findViewById(R.id.listview)).setVerticalFadingEdgeEnabled(false);
            searchBar.setTheme(app_preferences.getString("theme", "white"));
            searchBar.applyTheme();
            bottomBar.setTheme(app_preferences.getString("theme", "white"));
            bottomBar.applyTheme();
            bottomBar.applyLayout();
            adBar.setTheme(app_preferences.getString("theme", "white"));
        
        // if status bar is to be shown
        if (!app_preferences.getBoolean("show_statusbar", true)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // Key releases may have gone to the other screen, so both trackers are cleared before
        // handling the result.
        track_key = 0;
        track_key_long = 0;
        WLog.v("activity","onActivityResult: " + requestCode +" "+resultCode);
        switch (requestCode) {
        case REQUEST_CODE_SEARCHBARPOPUP: {
                if (data != null) {
                    // A chosen site code opens that site's start page, for example "de" gives
                    // "/de/".
                    if (data.getStringExtra("selected_sitecode")!=null) {
                        String url = "/"+data.getStringExtra("selected_sitecode")+"/";
                        showTitleToastByUrl(url);
                        loadUrl(url);
                    } else if (data.getStringExtra("more_button")!=null) {
                        String url = "/"+getDefaultSite()+"/Special:AllWikis?forcelang="+getDefaultSite();
                        loadUrl(url);
                    }
                }
        }
            break;
        case REQUEST_CODE_PREFERENCES: {
        		// on return from preferences activity
                if ((olddefaultsite==null) || (olddefaultsite.equals(getDefaultSite()))) loadUrl(last_url,false,true,true);
                else loadUrl("/"+getDefaultSite()+"/",false,true,false);
                applyThemeSettings();
        	}
        	break;
        case REQUEST_CODE_BOOKMARKS: {
                WLog.v("Wapedia","returned from bookmarks: "+resultCode);
                // A non-negative result code is taken as a bookmark row id, while -3 means the URL
                // comes back as the intent action.
                if (resultCode > -1) {
                    String url=db.getUrlById(resultCode);
                    if (url != null) {
                        loadUrl(url);
                    }
                }
                else if (resultCode == -3) {
                    String url = data.getAction();
                    if (url != null) {
                        loadUrl(url);
                    }
                }
        }
        	break;
        case REQUEST_CODE_PLUGIN: {
                WLog.v("activity","nearestarticle returned");
                // Only a non-empty return URL from the plugin is loaded; otherwise the page stays
                // as it is.
                if ((data!=null) && (data.getStringExtra("return_url")!=null) && (!data.getStringExtra("return_url").equals("")))
                    loadUrl(data.getStringExtra("return_url"));
        	}
        	break;
        }
    }

    /**
     * Maps an action key to the time it was last requested; entries are never removed, so the map
     * grows by one per distinct key.
     */
    HashMap<String,Long> preventMultipleActions = new HashMap<String, Long>();

    /**
     * Returns true when the same key was seen less than time ms ago, and always records the
     * current time, so steady repeats stay suppressed: with 500 ms, calls at 0, 300 and 700 ms
     * give false, true and true, because the 700 ms call is compared with 300, not 0.
     */
    private boolean preventMultipleActions(String action, long time) {
        boolean prevent = false;
        if ((preventMultipleActions.containsKey(action))&&(preventMultipleActions.get(action)+time>System.currentTimeMillis())) {
            prevent = true;
        }
        preventMultipleActions.put(action, new Long(System.currentTimeMillis()));
        return prevent;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,view,menuInfo);
        if (view == findViewById(R.id.button_goto)) {
            menu.add(0, SUBMENU_LANGUAGE, 0, getResources().getString(R.string.menu_language));
            menu.add(0, SUBMENU_OTHERWIKIS, 0, getResources().getString(R.string.menu_wikis));
            menu.add(0, SUBMENU_HELP, 0, getResources().getString(R.string.menu_help));
            // The header is shown unless a non-English default site still has the untranslated
            // English header text; the same rule applies to the other two menus.
            if (!getResources().getString(R.string.menu_open_header).equals("Open") || getResources().getString(R.string.default_site).equals("en")) {
                menu.setHeaderTitle(getResources().getString(R.string.menu_open_header));
            }
        }
        else if (view == findViewById(R.id.button_share)) {
            menu.add(0, SUBMENU_FACEBOOK, 0, getResources().getString(R.string.menu_facebook));
            // The extra network entry is added only when the system language is "de".
            if (wapediaconfig.getSystemLanguage().equals("de")) {
                menu.add(0, SUBMENU_VZNET, 0, "meinVZ / studiVZ");
            }
            menu.add(0, SUBMENU_TWITTER, 0, getResources().getString(R.string.menu_twitter));
            menu.add(0, SUBMENU_OPEN_BROWSER, 0, getResources().getString(R.string.menu_browser));
            menu.add(0, SUBMENU_SHARE_MORE, 0, getResources().getString(R.string.menu_share_more));
            if (!getResources().getString(R.string.menu_share_header).equals("Share") || getResources().getString(R.string.default_site).equals("en")) {
                menu.setHeaderTitle(getResources().getString(R.string.menu_share_header));
            }
        }
        else if (view == findViewById(R.id.button_more)) {
            menu.add(0, SUBMENU_RELOAD, 0, getResources().getString(R.string.menu_reload));
            menu.add(0, SUBMENU_PREFERENCES, 0, getResources().getString(R.string.menu_preferences));
            menu.add(0, SUBMENU_QUIT, 0, getResources().getString(R.string.menu_quit));
            if (!getResources().getString(R.string.menu_more_header).equals("More") || getResources().getString(R.string.default_site).equals("en")) {
                menu.setHeaderTitle(getResources().getString(R.string.menu_more_header));
            }
        }
        
        else if (view == findViewById(R.id.logo_button)) {
            menu.setHeaderTitle(getResources().getString(R.string.recentwikis_title));
            List<ContentValues> recentwikis = db.getRecentWikis();
            Iterator<ContentValues> itr = recentwikis.iterator();
            // Recent wikis get ids 101 upwards, one per entry, stopping at 195, so at most 95
            // entries are listed.
            int i=100;
            while (itr.hasNext() && i<100+95) {
                i++;
                menu.add(0,i,0,itr.next().getAsString("subtitle"));
            }
            menu.add(0, SUBMENU_OTHERWIKIS, 0, getResources().getString(R.string.recentwikis_more));
        }
        else {
            findViewById(R.id.button_back);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is mapped back by walking the list in the same order as when the menu was built,
        // so the database must return the recent wikis in a stable order; selecting one returns
        // false after starting the load.
        if ((item.getItemId() >= 100) && (item.getItemId() < 200)) {
            List<ContentValues> recentwikis = db.getRecentWikis();
            Iterator<ContentValues> itr = recentwikis.iterator();
            ContentValues w;
            int i=100;
            while (itr.hasNext()) {
                i++;
                w = itr.next();
                if (i == item.getItemId()) {
                    String sitecode = w.getAsString("sitecode");
                    loadUrl("/"+sitecode+"/");
                }
            }
            return false;
        }
        switch (item.getItemId()) {
        case SUBMENU_LANGUAGE: {
                // The name has no leading slash, so loadUrl prefixes the current site, for example
                // "/fr/Special:AllLanguages".
                loadUrl("Special:AllLanguages");
                return true;
        }
        case SUBMENU_OTHERWIKIS: {
                loadUrl("/"+getDefaultSite()+"/Special:AllWikis?forcelang="+getDefaultSite());
                return true;
        }
        case SUBMENU_PREFERENCES: {
                Intent i = new Intent(this, WapediaPreferences.class);
                olddefaultsite = getDefaultSite();
                startActivityForResult(i, REQUEST_CODE_PREFERENCES);
                return true;
        }
        case SUBMENU_HELP: {
                loadUrl("/"+getDefaultSite()+"/Special:HelpAndroid");
                return true;
        }
        case SUBMENU_SHARE_MORE: {
                shareMore();
                return true;
        }
        case SUBMENU_RELOAD: {
                searchBar.setLayout(Searchbar.LAYOUT_LOADING);
                // The web view's cache mode is switched off and its cache cleared, then the page
                // is fetched with reload=true so the app cache is bypassed as well.
                getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.clearCache(true);
                loadUrl(last_url,true);
                searchBar.applyLayout();
                return true;
        }
        case SUBMENU_QUIT: {
                quitApp();
                return true;
        }
        }
        return false;
    }
    public CachedWebView getWebView() {
            return webview;
    }
    public EditText getSearchBox() {
            return searchbox;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Every key press except one following a MENU long press records its code, so onKeyUp
            // acts only on a release matching its own press.
            if (track_key != -1) track_key = keyCode;
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
                    return super.onKeyDown(keyCode, event);
            }
            // BACK and MENU are always consumed here; the first press event schedules a check 500
            // ms later, and repeats while held are ignored because track_key_long is already set.
            // A release before then bumps the counter and cancels the check.
            if (track_key_long == 0) {
                    track_key_long = keyCode;
                    track_key_long_counter += 1;
                    Message keymessage = new Message();
                    keymessage.arg1 = keyCode;
                    keymessage.arg2 = track_key_long_counter;
                    keymessage.what = MESSAGE_MAYBE_LONGPRESS;
                    myMessageHandler.sendMessageDelayed(keymessage,500);
            }
            return true;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            track_key_long = 0;
            track_key_long_counter += 1;
            cache.delayBackgroundSaving(2000);
            
            try {
                // isCanceled is looked up by reflection; when absent, the exception is swallowed
                // and handling continues, while a canceled key release is consumed without action.
                Method method = event.getClass().getMethod("isCanceled");
                if ( (Boolean) method.invoke(event) ) return true;
            } catch (Exception ex)
            {
                //do nothing, if method isnt present    
            }

            // A release that does not match the tracked press, for example after a long press
            // already acted, is passed on; since track_key was just reset, an unmatched BACK
            // release is always consumed.
            if (keyCode != track_key) {
                    track_key = 0;
                    if (keyCode == KeyEvent.KEYCODE_BACK && track_key == 0) return true;
                    return super.onKeyUp(keyCode, event);
            }
            track_key = 0;
            bottomBar.applyLayout();
            WLog.v("Wapedia", "keycode: " + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // BACK first leaves a list mode, loading the default start page if nothing has
                    // been shown yet, then hides temporarily shown bars, then goes back in
                    // history, and only at the bottom of the history starts the two-step exit.
                    if (viewmode != VIEWMODE_BROWSER) {
                        if (last_url.equals("")) {
                            loadUrl("/"+getDefaultSite()+"/");
                        }
                        setViewmode(VIEWMODE_BROWSER);
                        exitcounter = 0;
                    }
                    else if (tempShowBars == 1) {
                        tempShowBars = 0;
                        bottomBar.getView().playSoundEffect(SoundEffectConstants.CLICK);
                        updateBottomBar(false);
                        updateSearchBar(false);
                        updateAdBar(true);
                        exitcounter = 0;
                    }
                    else {
                        history.removeUrlFromTop(last_url);
                        if (history.canGoBack()) {
                            goBack();
                        }
                        else if (exitcounter == 0) {
                            Toast.makeText(this,getResources().getString(R.string.exit_notification),Toast.LENGTH_SHORT).show();
                            exitcounter += 1;
                        }
                        else quitApp();
                    }
                    return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    // A short MENU press leaves a list mode, or otherwise toggles the temporary
                    // bars between shown and hidden.
                    if (viewmode != VIEWMODE_BROWSER) {
                            setViewmode(VIEWMODE_BROWSER);
                    }
                    else {
                            bottomBar.getView().playSoundEffect(SoundEffectConstants.CLICK);
                            tempShowBars = (tempShowBars == 1 ? 0 : 1);
                            updateBottomBar(false);
                            updateSearchBar(false);
                            updateAdBar(true);
                    }
                    return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                // SEARCH opens the own search screen and the release then still goes to the
                // superclass.
                onSearchRequested();
            }
            return super.onKeyUp(keyCode, event);
        }

        public void handleLongKeyPress(int keyCode, int keycount) {
            // Acts only if the key is still the one being held and tracked and the counter is
            // unchanged since the press, i.e. there was no release or other key in the 500 ms.
            if (keyCode == track_key_long && keyCode == track_key && keycount == track_key_long_counter) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        exitcounter = 0;
                        track_key = 0;
                        openBookmarks(true);
                }
                else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    // track_key -1 makes the coming MENU release unmatched so it is not handled as
                    // a short press, and track_key_long 0 allows a new long-press check.
                    track_key = -1;
                    track_key_long = 0;
                    if (naviButtons.isButtonEnabled(NavigationButtons.BUTTON_CONNECTIONS)) {
                        if (viewmode == VIEWMODE_BROWSER) {
                            updateBottomBar(true);
                            setViewmode(VIEWMODE_CONNECTIONS);
                        }
                    }
                }
            }
        }

        /**
         * Called by the web view client when a page finishes, and before handing an external URL
         * to another app. The loaded URL comes from the view; with one, the back button, article,
         * metadata and the persisted last_url and currentsite are updated, the commit making a
         * restart resume on this page.
         */
        public void loadingFinished(CachedWebView view, String nonsenseurl) {
            WLog.v("loadingtracker","finished url loading: ");
            pageLoading = false;
            CacheURL url = view.getUrlLoaded();
            if (cache!=null) cache.delayBackgroundSaving(2000);
            searchBar.setLayout(Searchbar.LAYOUT_DEFAULT);
            if (url!=null) {
                history.removeUrlFromTop(url.toStringWithoutRef());
                naviButtons.setButtonStatus(NavigationButtons.BUTTON_BACK, history.canGoBack());
                bottomBar.forceUpdate();
                searchBar.forceUpdate();
                article = view.getArticle();
                parseMetadata();
                SharedPreferences.Editor editor = app_preferences.edit();
                last_url = url.getFile();
                editor.putString("last_url",last_url);
                if (currentsite!=null && !currentsite.equals("")) editor.putString("currentsite", currentsite);
                editor.commit();
                adBar.setStatusArticleVisible();
                // The ad bar is shown only in the browser, since list modes cover the page.
                if (viewmode == VIEWMODE_BROWSER) adBar.show();
            }
            else if (url==null) {
                WLog.v("cachedwebview", "no url on page finished");
            }
            updateSearchBar(false);
            updateBottomBar(false);
            updateAdBar(true);
        }

    private void quitApp() {
        // The cache is shut down before finish; onDestroy shuts it down again later.
        cache.quit();
        finish();
    }

    public void loadUrl(String url) {
        loadUrl(url,false,false,false);
    }
    public void loadUrl(String url, boolean reload) {
        loadUrl(url,reload,false,false);
    }
    /**
     * Accepts three URL forms: full "http" URLs reduced to their path, absolute "/site/article"
     * paths, and bare names prefixed with currentsite or the default site, for example "Paris"
     * with currentsite "fr" becomes "/fr/Paris". Load mode: ignoreExpire wins (cache, else
     * network), then reload (no cache), else normal; refresh or reload is passed on to the view.
     */
    public void loadUrl(String url, boolean reload, boolean refresh, boolean ignoreExpire) {
            CachedWebView view = getWebView();
            // Any load in progress is stopped before the new request starts.
            view.stopLoading();
            pageLoading = true;

            WLog.v("loadurl", "want to load:"+url);
            WLog.v("Wapedia", "metadata: set to null");
            // Loading always returns to the browser, closing a list view that was open.
            if (viewmode != VIEWMODE_BROWSER) setViewmode(VIEWMODE_BROWSER);
            String openurl;
            UrlCleanup urlCleanup;
            if (url.startsWith("http")) {
                urlCleanup = new UrlCleanup(url);
                openurl = urlCleanup.getPath();
            }
            else if (url.startsWith("/")) {
                openurl = url;
            }
            else if(currentsite!=null && currentsite.length()>0) {
                openurl = "/"+currentsite+"/"+url;
            }
            else openurl = "/"+getDefaultSite()+"/"+url;
	        if (openurl.indexOf("#")>0) {
                openurl.substring(openurl.indexOf("#"));
            }
            WLog.v("anchorjump", "url before cleanup:" + openurl);
            WLog.v("anchorjump", "url:" + openurl);
            tempShowBars = 0;
            progressbar.setProgress(0);
            currentloading_url = openurl;
            WLog.v("history","load loading:"+currentloading_url);
            WLog.v("history","load visible:"+last_url);
            // Requesting the page already shown still loads it, but skips the loading layout and
            // keeps the share and connections buttons enabled.
            if (currentloading_url.equals(last_url) && reload==false) {
                WLog.v("history","same url");
                pageLoading = false;
                updateSearchBar(true);
            }
            else {
                searchBar.setLayout(Searchbar.LAYOUT_LOADING);
                naviButtons.disableButton(NavigationButtons.BUTTON_SHARE);
                naviButtons.disableButton(NavigationButtons.BUTTON_CONNECTIONS);
                updateSearchBar(true);
            }
            updateBottomBar(false);
            adBar.setStatusArticleLoading();
            // The page being left is pushed with its scroll offset so goBack can restore both;
            // goBack calls ignoreNextEntry just before its own loadUrl reaches this push.
            history.push(last_url, webview.getScrollY());
            view.setInitialScale(100);
            // The cache's background saving is delayed by three seconds so it does not compete
            // with the load.
            startLoadingTimestamp = (int)(System.currentTimeMillis());
            cache.delayBackgroundSaving(3000);
            WLog.v("loadurl","load url:"+openurl);
            counter_requests++;
            DataRequest request = new DataRequest(new CacheURL(openurl));
            request.setName(openurl);
            if (ignoreExpire) request.setLoadMode(DataRequest.LOAD_CACHE_ELSE_NETWORK);
            else if (reload) request.setLoadMode(DataRequest.LOAD_NO_CACHE);
            else request.setLoadMode(DataRequest.LOAD_NORMAL);
            view.loadUrlCached(request,refresh || reload);
            bottomBar.forceUpdate();
    }

    public void goBack() {
        // The current page is removed from the top before popping, and the popped entry is loaded
        // with cache fallback; a positive saved offset is kept for the picture listener to apply.
        history.removeUrlFromTop(last_url);
        History.HistoryItem historyItem = history.pop();
        if (historyItem!=null) {
            if (historyItem.getScrollY()>0) scrollToY = historyItem.getScrollY();
            history.ignoreNextEntry();
            loadUrl(historyItem.getUrl(), false, false, true);
        }
    }

    /**
     * Resolves in order: the "default_language" preference, the resource default site unless it is
     * "en", the system language, and finally "en". With no preference, a resource default "de"
     * gives "de"; a resource "en" with system language "fr" gives "fr".
     */
    public String getDefaultSite() {
        String defaultsite = getResources().getString(R.string.default_site);
        String site = app_preferences.getString("default_language", "");
        if (site.equals("") && !defaultsite.equals("en")) site = defaultsite;
        if (site.equals("")) site = wapediaconfig.getSystemLanguage();
        if (site.equals("")) site = "en";
        return site;
    }

    public String getSystemLanguage() {
        Configuration configuration = getBaseContext().getResources().getConfiguration();
        String systemlanguage = configuration.locale.getLanguage();
        String systemcountry = configuration.locale.getCountry();
        // Chinese is split by country: TW and HK give "zhtrad", every other country "zhsimp",
        // before the result is checked against the allowed list.
        if (systemlanguage.equals("zh")) {
            systemlanguage = "zhsimp";
            if (systemcountry.equals("TW")) systemlanguage = "zhtrad";
            if (systemcountry.equals("HK")) systemlanguage = "zhtrad";
        }
        String[] allowed_languages = getResources().getStringArray(R.array.prefs_languagelist_codes);
        Boolean found = false;
        for (int i = 0; i < allowed_languages.length; i++) {
            if (allowed_languages[i].equals(systemlanguage)) {
                found = true;
            }
        }
        // A language missing from the allowed list falls back to the resource default site, and to
        // "en" when that code contains an underscore.
        if (!found) {
            WLog.v("Wapedia","invalid syslang:" + systemlanguage);
            systemlanguage = getResources().getString(R.string.default_site);
            if (systemlanguage.contains("_")) systemlanguage = "en";
        }
        return systemlanguage;
    }

    public void updateSearchBar(Boolean force) {
        // Visibility is chosen by precedence: temporary bars, connections on a tablet, other list
        // modes (hidden), a page loading, the "always show" preference, and otherwise shown only
        // while scrolled near the top.
        searchBar.setScrollpos(scrollpos);
        if (viewmode == VIEWMODE_BROWSER) searchBar.setFastHide(true);
        else searchBar.setFastHide(false);
        if (tempShowBars == 1) {
            searchBar.setVisibility(Searchbar.VISIBILITY_ALWAYS);
        }
        else if (viewmode == VIEWMODE_CONNECTIONS && wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
            searchBar.setVisibility(Searchbar.VISIBILITY_ALWAYS);
        }
        else if (viewmode==VIEWMODE_LINEAR || viewmode==VIEWMODE_LIST || viewmode==VIEWMODE_CONNECTIONS || viewmode==VIEWMODE_SECONDWEBVIEW) {
            searchBar.setVisibility(Searchbar.VISIBILITY_NEVER);
        }
        else if (pageLoading) {
            searchBar.setVisibility(Searchbar.VISIBILITY_ALWAYS);
        }
        else if (app_preferences.getBoolean("always_show_searchbar",false)) {
                searchBar.setVisibility(Searchbar.VISIBILITY_ALWAYS);
        }
        else {
            searchBar.setVisibility(Searchbar.VISIBILITY_SCROLL);
        }
        if (viewmode == VIEWMODE_BROWSER) searchBar.setFastHide(true);
        else searchBar.setFastHide(false);
        searchBar.update();
    }
    public void updateBottomBar(Boolean force) {
        // Precedence: tablets never show it because their buttons are in the search bar; then
        // force, temporary bars and list modes show it; an article with metadata or a load in
        // progress lets it follow scrolling; otherwise it stays hidden.
        bottomBar.setScrollpos(scrollpos);
        bottomBar.setPagelength(pagelength);
        if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
            bottomBar.setVisibility(Bottombar.VISIBILITY_NEVER);
        }
        else if (force) {
            bottomBar.setVisibility(Bottombar.VISIBILITY_ALWAYS);
        }
        else if (tempShowBars == 1) {
            bottomBar.setVisibility(Bottombar.VISIBILITY_ALWAYS);
        }
        else if (viewmode==VIEWMODE_LINEAR || viewmode==VIEWMODE_LIST || viewmode==VIEWMODE_CONNECTIONS || viewmode == VIEWMODE_SECONDWEBVIEW) {
            bottomBar.setVisibility(Bottombar.VISIBILITY_ALWAYS);
        }
        else if ((article!=null && article.getMetaData()!=null) || (pageLoading)) {
            bottomBar.setVisibility(Bottombar.VISIBILITY_SCROLL);
        }
        else {
            bottomBar.setVisibility(Bottombar.VISIBILITY_NEVER);
        }
        bottomBar.update();
    }
    public void updateAdBar(boolean force) {
        adBar.setScrollpos(scrollpos);
        adBar.update(force);
    }
    public void updateAdBar() {
        updateAdBar(false);
    }
    public void updateAdBarContent() {
        WLog.v("adbar","activity: versuche content zu setzen");
        boolean showedAd = false;
        try {
            // The provider name under "adverts" selects one of the two provider sizes, passing the
            // article title, the context URL and the loaded URL; any missing key or other
            // exception leaves showedAd false, and the bar falls back to its default content.
            if (
                    article!=null
                    && article.getMetaData()!=null
                    && article.getMetaData().getJSONObject("adverts").has("external_ad_provider")) {
                            if (article.getMetaData().getJSONObject("adverts").getString("external_ad_provider").equals("admob_sdk_android_small")) {
                                   adBar.setAdProvider(AdBar.AD_PROVIDER_ADMOB_SMALL);
                                   adBar.updateContent(
                                           article.getMetaData().getString("showtitle"),
                                           article.getMetaData().getJSONObject("adverts").getString("context_url"),
                                           getWebView().getUrlLoaded().toStringWithoutRef());
                                   WLog.v("adbar","context url: "+article.getMetaData().getJSONObject("adverts").getString("context_url"));
                                   showedAd = true;
                            }
                            if (article.getMetaData().getJSONObject("adverts").getString("external_ad_provider").equals("admob_sdk_android_large")) {
                                   adBar.setAdProvider(AdBar.AD_PROVIDER_ADMOB_LARGE);
                                   adBar.updateContent(
                                           article.getMetaData().getString("showtitle"),
                                           article.getMetaData().getJSONObject("adverts").getString("context_url"),
                                           getWebView().getUrlLoaded().toStringWithoutRef());
                                   WLog.v("adbar","context url: "+article.getMetaData().getJSONObject("adverts").getString("context_url"));
                                   showedAd = true;
                            }
            }
        } catch (Exception e) {};
        if (!showedAd) {
            adBar.updateContent();
        }
    }

    public void startBrowserMode() {
        WLog.v("search", "reset search site");
        getWebView().setVisibility(View.VISIBLE);
        searchBar.setLayout(Searchbar.LAYOUT_DEFAULT);
        // Focus is handed to the web view with search box above and bottom bar below it, the
        // keyboard is hidden, and a metadata refresh is posted for 500 ms later.
        getWebView().setFocusable(true);
        getWebView().setFocusableInTouchMode(true);
        getWebView().requestFocusFromTouch();
        getWebView().setNextFocusUpId(R.id.searchbox);
        getWebView().setNextFocusDownId(R.id.bottombar);
        findViewById(R.id.bottombar).setNextFocusUpId(R.id.webview);

        viewmode = VIEWMODE_BROWSER;
        naviButtons.enableButton(NavigationButtons.BUTTON_GOTO);
        naviButtons.enableButton(NavigationButtons.BUTTON_MORE);
        naviButtons.setButtonStatus(NavigationButtons.BUTTON_BACK,history.canGoBack());
        searchBar.forceUpdate();
        bottomBar.forceUpdate();
        updateSearchBar(false);
        updateBottomBar(false);
        myMessageHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_METADATA, 500);
        searchbox.clearFocus();
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(getSearchBox().getWindowToken(), 0);
        getWebView().invalidate();
        getWebView().forceLayout();
        getWebView().requestFocusFromTouch();
        adBar.show();
    }

    public void stopBrowserMode() {
        // The web view loses focus and focusability so keys go to the list, and the ad bar is
        // hidden.
        getWebView().clearFocus();
        getWebView().setFocusable(false);
        adBar.hide();
    }

    public void startListMode(boolean animate) {
        findViewById(R.id.listview_wrapper).setVisibility(View.VISIBLE);
        tempShowBars = 0;
        // On newer phones the list slides up from the screen bottom over 400 ms while the page
        // fades to 60 %; on tablets the page fades first and the list drops in from above after
        // 100 ms. Without animation the list just appears.
        if (wapediaconfig.getDeviceGeneration()>=2 && wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_MOBILE && animate) {
            TranslateAnimation trans = new TranslateAnimation(0,0, (wapediaconfig.getResY()), 0);
            trans.setDuration(400);
            findViewById(R.id.listview_wrapper).startAnimation(trans);
            AlphaAnimation alpha = new AlphaAnimation(1,0.6f);
            alpha.setDuration(200);
            alpha.setFillAfter(true);
            findViewById(R.id.webview).startAnimation(alpha);
        }
        else if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
            AlphaAnimation alpha = new AlphaAnimation(1,0.6f);
            alpha.setDuration(100);
            alpha.setFillAfter(true);
            findViewById(R.id.webview).startAnimation(alpha);
            TranslateAnimation trans = new TranslateAnimation(0,0, (-wapediaconfig.getResY()), 0);
            trans.setDuration(2);
            trans.setStartOffset(100);
            findViewById(R.id.listview_wrapper).startAnimation(trans);
        }
        
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(getSearchBox().getWindowToken(), 0);
    }

    public void stopListMode(boolean animate) {
        // The exit animations mirror the entry ones, and the ad bar reappears once they are nearly
        // over: 450 ms on phones, 350 ms on tablets, at once otherwise.
        if (wapediaconfig.getDeviceGeneration()>=2 && wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_MOBILE && animate) {
            TranslateAnimation trans;
            if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
                trans = new TranslateAnimation(0,0, 0, -wapediaconfig.getResY());
            }
            else {
                trans = new TranslateAnimation(0,0, 0, wapediaconfig.getResY());
            }
            trans.setDuration(400);
            findViewById(R.id.listview_wrapper).startAnimation(trans);
            AlphaAnimation alpha = new AlphaAnimation(0.6f,1);
            alpha.setDuration(200);
            alpha.setStartOffset(200);
            alpha.setFillAfter(true);
            findViewById(R.id.webview).startAnimation(alpha);
            adBar.showDelayed(450);
        }
        else if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
                	AlphaAnimation alpha = new AlphaAnimation(0.6f,1);
                	alpha.setDuration(200);
                	alpha.setFillAfter(true);
                	findViewById(R.id.webview).startAnimation(alpha);
                        adBar.showDelayed(350);
        }
        else {
                adBar.show();
        }
        // The wrapper is hidden immediately while the started animations still play out.
        findViewById(R.id.listview_wrapper).setVisibility(View.GONE);
        searchBar.cleanup();
    }
    public void setViewmode(int newmode) {
        WLog.v("Wapedia","change view mode: old: "+viewmode+"; new: "+newmode);
        viewModeDelayed = 0;
        // Selecting the current mode does nothing; otherwise the old mode is stopped first, then
        // CONNECTIONS starts the list and any other value starts the browser.
        if (viewmode != newmode) {
            track_key_long = 0;
            switch (viewmode) {
                case VIEWMODE_BROWSER: {
                    stopBrowserMode();
                    break;
                }
                case VIEWMODE_CONNECTIONS: case VIEWMODE_LIST: {
                    stopListMode(true);
                    break;
                }
            }
            switch (newmode) {
                case VIEWMODE_CONNECTIONS: {
                        // The old mode differs from CONNECTIONS at this point, so entering the
                        // list animates.
                        boolean animate = viewmode!=VIEWMODE_CONNECTIONS;
                        startListMode(animate);
                    showConnections();
                    viewmode = VIEWMODE_CONNECTIONS;
                    break;
                }
                default: {
                    startBrowserMode();
                }
            }
            updateSearchBar(false);
        }
    }
    // Builds the body of the bug report e-mail
    public String getErrorMessageEmailBody(String url, String message, String debugMessage){
        // Collects the screen size and density, firmware and app version, device type, user id
        // with the request and error counters, server, network state, user agent, proxy and the
        // failing URL; a null proxy host or debug text is written as "null".
        String bugreportBody = "Dear Wapedia,\n\n" +
            "I found the following bug:\n\n" +
            "error message: "+message+"\n"+
            "Resolution: "+ wapediaconfig.getResX()+" x "+wapediaconfig.getResY()+" x "+wapediaconfig.getResDensity()+"\n"+
            "Firmware version: "+ wapediaconfig.getFirmwareVersion()+"\n"+
            "Wapedia version: "+ wapediaconfig.getVersionString()+"\n"+
            "Device type: "+ wapediaconfig.getDeviceType()+"\n"+
            "SID: "+ wapediaconfig.getUserID()+" "+counter_requests+"/"+counter_errors+"\n"+
            "Server: "+wapediaconfig.getServerAddress()+"\n"+
            "Network state: "+wapediaconfig.getNetworkState()+"\n"+
            "User-Agent: "+getWebView().getSettings().getUserAgentString()+"\n"+
            "Proxy: "+(wapediaconfig.getProxyHost() != null ? wapediaconfig.getProxyHost() : "null")+" : "+wapediaconfig.getProxyPort()+"\n"+
            "URL: "+url+"\n"+
            "Debug: "+(debugMessage==null ? "null" : debugMessage)+"\n";
        return bugreportBody;
    }

    public void showErrorMessage(final String url, final String message, final String debugMessage) {
        // Each dialog counts as one error for the report and resets the search bar from its
        // loading layout.
        counter_errors++;
        searchBar.setLayout(Searchbar.LAYOUT_DEFAULT);
        String errorMessage =  getResources().getString(R.string.error_load2);
        // Only when the network state is above offline are the error text and a send-report button
        // shown; offline, a no-network hint replaces them. The dialog cannot be cancelled, so a
        // button must be pressed.
        if (wapediaconfig.getNetworkState()>WapediaConfig.NETWORK_OFFLINE) {
            errorMessage += "\n\n"+message;
            errorMessage += "\n\n"+"You would really help us if you sent us a bug report.";
        } else {
                errorMessage += "\n\n"+getResources().getString(R.string.error_no_network);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setTitle("Error")
                .setNegativeButton(getResources().getString(R.string.error_button_cancel),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
        if (wapediaconfig.getNetworkState()>WapediaConfig.NETWORK_OFFLINE) {
                builder.setNeutralButton("Send report",
                                                   new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                                // The report goes through an ACTION_SEND chooser
                                                // with the message/rfc822 type so the user picks a
                                                // mail app.
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("message/rfc822");
                                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@vendor.example"});
                                                i.putExtra(Intent.EXTRA_SUBJECT, "Wapedia bug report");
                                                i.putExtra(Intent.EXTRA_TEXT, getErrorMessageEmailBody(url,message,debugMessage));
                                                startActivity(Intent.createChooser(i, "Select email application."));
                        }
                                });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showTitleToastByUrl(String url) {
        // Input shorter than five characters gives no toast. For "/fr/Tour_Eiffel?x=1" the slash
        // after the site is at index 2 of the tail, so the name starts at index 4, giving
        // "Tour_Eiffel?x=1", then "Tour_Eiffel", then after decoding "Tour Eiffel". A path with no
        // second slash keeps everything after the first character.
        if (url!=null && url.length()>=5) {
            String toastarticle = null;
            UrlCleanup urlcleanup = new UrlCleanup(url);
            String toasturl = urlcleanup.getPath();
            // Only paths starting with '/' produce a toast; a decoding failure keeps the raw name.
            if (toasturl.charAt(0)=='/') {
                int articlebegin = toasturl.substring(1).indexOf("/");
                toastarticle = toasturl.substring(articlebegin+2);
            }
            if (toastarticle!=null) {
                if (toastarticle.indexOf("?")>-1) {
                    toastarticle = toastarticle.substring(0, toastarticle.indexOf("?"));
                }
                try {
                    toastarticle =  URLDecoder.decode(toastarticle,"utf-8");
                } catch (Exception e) { }
                toastarticle = toastarticle.replace("_"," ");
                Toast.makeText(this, getResources().getString(R.string.loading_article).replace("$1", toastarticle), Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void shareMore() {
        if (article!=null && article.getMetaData()!=null) {
            // These defaults stay if the metadata lacks a title or a landing page link; a title
            // read before the link lookup fails is kept.
            String title = "Wapedia";
            String link = "http://wiki-mirror.example";
            try {
                title = article.getMetaData().getString("title");
                link = article.getMetaData().getJSONObject("metalinks").getJSONObject("landingpage").getString("link");
            } catch (Exception ex) {}
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Wapedia: "+title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_share_header)));
        }
    }

    protected String getLayoutBar(String title, String subtitle, String url) {
            String ret = "";
            String bar;
            if (app_preferences.getString("theme", "white").equals("black")) bar = "androidbar_black.png";
            else bar = "androidbar.png";
            // A "javascript:" URL longer than 13 characters runs its script part directly, for
            // example "javascript:foo()" gives onclick='foo()'; any other URL navigates the parent
            // frame.
            if (url.length()>13 && url.substring(0,11).equals("javascript:")) {
        ret += "<div class='touch_bar' style='height:45px' onclick='"+url.substring(11)+"'>";
            } else {
            	ret += "<div class='touch_bar' style='height:45px' onclick='parent.location.href=\""+url+"\"'>";
            }
            ret += "<div class='touch_bar_text'>";
            ret += title;
            if (subtitle != null) ret += "<br/><span class='touch_bar_subtext'>" + subtitle + "</span>";
            ret += "</div></div>";
            // A 1 px separator image follows each bar, dark or light to match the theme.
            ret += "<div><img src='/pics/"+bar+"' style='width:100%; height:1px'/></div>";
            return ret;
    }
    
    protected void showConnections() {
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.listview);
        // All buttons except connections are disabled while the list is shown, and both bars are
        // forced visible.
        naviButtons.setButtonStatus(NavigationButtons.BUTTON_ALL,false);
        naviButtons.enableButton(NavigationButtons.BUTTON_CONNECTIONS);
        updateBottomBar(true);
        updateSearchBar(true);

        MyExpandableListAdapter mAdapter = new MyExpandableListAdapter(wapediaconfig);

        try {
            // Without article metadata the adapter keeps null arrays and reports no groups, so an
            // empty list is shown.
            JSONArray acontext = article.getMetaData().getJSONArray("article_context");
            mAdapter.setJSONData(acontext);
        }
        catch (Exception e) {};

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // The link is read from the metadata at click time using the group and child
            // positions, which must match the order the adapter received; entries without a link
            // do nothing.
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                WLog.v("connections", "listview onitemclick: "+groupPosition+"; "+childPosition+"; "+id);
                String url=null;
                try {
                    JSONArray acontext = article.getMetaData().getJSONArray("article_context");
                    JSONObject item = acontext.getJSONObject(groupPosition);
                    if (item.has("elements")) {
                        JSONArray elements = item.getJSONArray("elements");
                        JSONObject subitem = elements.getJSONObject(childPosition);
                        if (subitem.has("link")) {
                            url = subitem.getString("link");
                        }
                    }
                } catch (Exception ex) {};
                WLog.v("connections", "url:"+url);
                if (url!=null) loadUrl(url);
                return true;
            }
        });
        listView.setAdapter(mAdapter);
        // The groups are expanded so the links show without tapping their headers.
        for (int i=0;i<listView.getCount();i++) {
            listView.expandGroup(i);
        }
        
        // Tablets pad the list at top and bottom for their bars, phones only at the bottom.
        if (wapediaconfig.getDeviceType()==WapediaConfig.DEVICETYPE_TABLET) {
            listView.setPadding(0,wapediaconfig.getSpacingTop()+1,0,wapediaconfig.getSpacingBottom()+1);
        }
        else listView.setPadding(0,0,0,wapediaconfig.getSpacingBottom()+1);
        
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setGroupIndicator(null);
        
        findViewById(R.id.listview).setVisibility(View.VISIBLE);
        findViewById(R.id.listview).requestFocus();
    }


    private void parseMetadata() {
        WLog.v("Wapedia","metadata: update");
        if (article != null && article.getMetaData()!=null) {
            // The search-site title is read first, so metadata lacking it skips all the steps
            // below, and any missing key later stops the rest; the bars are refreshed in every
            // case.
            try {
                getSearchBox().setText(article.getMetaData().getJSONObject("site_links").getJSONObject("search_site").getString("title"));
                if (article.getMetaData().has("metalinks") && article.getMetaData().getJSONObject("metalinks").has("css")) {
                    css = article.getMetaData().getJSONObject("metalinks").getJSONObject("css").getString("link");
                }
                // Share is re-enabled for every parsed article, connections only when there is a
                // non-empty article_context list.
                naviButtons.disableButton(NavigationButtons.BUTTON_CONNECTIONS);
                naviButtons.disableButton(NavigationButtons.BUTTON_SHARE);
                if (article.getMetaData().has("article_context") && article.getMetaData().getJSONArray("article_context").length()>0) {
                    WLog.v("Wapedia","metadata: found article context");
                    naviButtons.enableButton(NavigationButtons.BUTTON_CONNECTIONS);
                }
                naviButtons.enableButton(NavigationButtons.BUTTON_SHARE);
                if (article.getMetaData().has("sitecode")) currentsite = article.getMetaData().getString("sitecode");
                // preferences sent along with a page fetched from the server
                if (
                        article.getResourceItem()!=null
                        && article.getResourceItem().getSource()==ResourceItem.SOURCE_NETWORK
                        && article.getMetaData().has("set_preferences")) {
                    WLog.v("activity","setprefs: detected");
                    SharedPreferences.Editor editor = app_preferences.edit();
                    JSONArray setpreferences = article.getMetaData().getJSONArray("set_preferences");
                    for(int i=0;i<setpreferences.length();i++) {
                        JSONObject item = setpreferences.getJSONObject(i);
                        if (item.has("key") && item.has("value")) editor.putString(item.getString("key"), item.getString("value"));
                    }
                    editor.commit();
                    wapediaconfig.loadSettingsFromSharedPreferences();
                    wapediaconfig.updateCacheConfig(cacheConfig);
                }
                // Only articles marked 1 are added to the history database; metadata without the
                // key throws here and adds nothing.
                if (article.getMetaData().getInt("save_in_history") == 1) {
                    db.addHistory(article.getMetaData().getString("articleid"),article.getMetaData().getString("showtitle"),article.getMetaData().getString("sitecode"),article.getMetaData().getString("historysubtitle"),article.getMetaData().getString("url_article"));
                }
            }
            catch (Exception e) {
                WLog.v("Wapedia","metadata: exception: "+e);
            }
        }
        WLog.v("Wapedia","metadata: update bars");
        searchBar.forceUpdate();
        updateSearchBar(false);
        updateBottomBar(false);
        updateAdBarContent();
    }
    /**
     * Three parallel arrays hold group titles, child titles and child links, indexed by group and
     * then child; ids are simply the positions.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        // children[i] contains the children (String[]) for groups[i].
        private String[] groups = null;
        private String[][] children = null;
        private String[][] urls = null;
        private WapediaConfig wapediaconfig = null;

        public MyExpandableListAdapter(WapediaConfig wc) {
            wapediaconfig = wc;
        }
        /**
         * Groups without a title become "header0", "header1" and so on; children missing a title
         * or a link become empty strings. An exception part-way leaves the arrays partly filled.
         */
        public void setJSONData(JSONArray acontext) {
            try {
                groups = new String[acontext.length()];
                children = new String[acontext.length()][];
                urls   = new String[acontext.length()][];
                for(int i=0;i<acontext.length();i++) {
                    groups[i] = "header"+i;
                    urls[i] = null;
                    children[i] = null;
                }
                for(int i=0;i<acontext.length();i++) {
                    JSONObject item = acontext.getJSONObject(i);
                    if (item.has("title")) {
                        groups[i] = item.getString("title");
                    }
                }
                for(int i=0;i<acontext.length();i++) {
                    JSONObject item = acontext.getJSONObject(i);
                    if (item.has("elements"))  {
                        JSONArray elements = item.getJSONArray("elements");
                        children[i] = new String[elements.length()];
                        urls[i] = new String[elements.length()];
                        for(int j=0;j<elements.length();j++) {
                            children[i][j] = "";
                            urls[i][j] = "";
                            JSONObject subitem = elements.getJSONObject(j);
                            if (subitem.has("title") && subitem.has("link")) {
                                children[i][j] = subitem.getString("title");
                                urls[i][j] = subitem.getString("link");
                            }
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
          
        /**
         * Returns the stored link, which is an empty string for a child that had no title or link.
         */
        public String getUrl(int group, int child) {
            return (urls[group][child]!=null ? urls[group][child] : null);
        }
        
        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            // Each null or out-of-range case counts as zero children, for example group 5 of a
            // three-group list.
            return (groups == null ? 0 : (groups.length <= groupPosition ? 0 : (children == null ? 0 : (children[groupPosition] == null ? 0 : children[groupPosition].length))));
        }

        /**
         * A new view is built each time instead of reusing convertView; headers are 25 dp high
         * with theme-dependent background, children 40 dp with theme-dependent text colour.
         */
        public TextView getGenericViewGroup() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, (int) (25*wapediaconfig.getResDensity()));

            TextView textView = new TextView(activity.this);
            textView.setLayoutParams(lp);
            // Centre the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding((int) (5*wapediaconfig.getResDensity()), 0, 0, 0);
            if ( app_preferences.getString("theme", "white").equals("black") ) {
                textView.setBackgroundColor(0xff444444);
                textView.setTextColor(Color.WHITE);
            }
            else {
                textView.setBackgroundColor(0xffdddddd);
                textView.setTextColor(Color.BLACK);
            }
            textView.setTextSize(16);
            return textView;
        }
        
        public TextView getGenericViewChild() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, (int) (40*wapediaconfig.getResDensity()));

            TextView textView = new TextView(activity.this);
            textView.setLayoutParams(lp);
            // Centre the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding((int) (5*wapediaconfig.getResDensity()), 0, 0, 0);
            if ( app_preferences.getString("theme", "white").equals("black") ) {
                textView.setTextColor(Color.WHITE);
            }
            else {
                textView.setTextColor(Color.BLACK);
            }
            textView.setTextSize(17);
            return textView;
        }
        
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
            TextView textView = getGenericViewChild();
            textView.setText(getChild(groupPosition, childPosition).toString());
            return textView;
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return (groups == null ? 0 : groups.length);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
            TextView textView = getGenericViewGroup();
            textView.setText(getGroup(groupPosition).toString());
            return textView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }
        
    }

    public class WapediaChromeClient extends WebChromeClient {
    }

    public class JavascriptConnector {
        public void showdebug(String text) {
            WLog.v("javascript", text);
        }

        /*
         * Called from JavaScript. Starts the plugin activity if the plugin package
         * com.fendelix.wapedia.android<subpackage> is installed, otherwise opens the url
         * with %PLUGINRESPONSE% replaced by "missing".
         * Repeated calls with the same arguments within 500 ms are ignored.
         */
        public void plugin_urlrewrite(
                                      String subpackage,
                                      String pluginActivity,
                                      final String url) {
          // The key joins all three arguments, so a different URL from the same plugin is not
          // suppressed; the plugin class name is its package followed by "." and the activity
          // name, and its result comes back as REQUEST_CODE_PLUGIN.
          if (!preventMultipleActions(subpackage+"-"+pluginActivity+"-"+url, 500)) {
              WLog.v("activity","nearestarticle javascript");
              boolean pluginFound = false;
              try {
                  getPackageManager().getPackageInfo("com.fendelix.wapedia.android"+subpackage,PackageManager.GET_META_DATA);
                  pluginFound = true;
              } catch (PackageManager.NameNotFoundException e) {}
              if (pluginFound) {
                  Intent intent = new Intent("android.intent.action.MAIN");
                  intent.putExtra("url", url);
                  intent.setClassName("com.fendelix.wapedia.android"+subpackage, "com.fendelix.wapedia.android"+subpackage+"."+pluginActivity);
                  startActivityForResult(intent, REQUEST_CODE_PLUGIN);
              } else {
                  Message openMessage = myMessageHandler.obtainMessage(MESSAGE_OPEN_URL);
                  openMessage.obj = new CacheURL(url.replace("%PLUGINRESPONSE%","missing"));
                  myMessageHandler.sendMessage(openMessage);
              }
          }
        }

        // opens the url with %PLUGINRESPONSE% replaced by the comma separated list of installed plugins
        public void plugin_urlrewrite_get_list(String testFor, final String url) {
            // Each comma-separated suffix is looked up as an installed package; for ".a,.b" with
            // only ".b" installed the placeholder becomes ".b", and with none found it becomes
            // empty.
            String[] testForArray = testFor.split(",");
            ArrayList<String> foundPlugins = new ArrayList<String>();
            for (int i=0; i<testForArray.length; i++) {
                WLog.v("urlrewrite","test for plugin: "+testForArray[i]);
                try {
                    getPackageManager().getPackageInfo("com.fendelix.wapedia.android"+testForArray[i],PackageManager.GET_META_DATA);
                    foundPlugins.add(testForArray[i]);
                } catch (PackageManager.NameNotFoundException e) {}
            }
            String ret = "";
            for (int i=0; i<foundPlugins.size(); i++) {
                ret += (i>0 ? "," : "") + foundPlugins.get(i);
            }
            WLog.v("urlrewrite","found plugins: "+ret);
            Message openMessage = myMessageHandler.obtainMessage(MESSAGE_OPEN_URL);
            openMessage.obj = new CacheURL(url.replace("%PLUGINRESPONSE%",ret));
            myMessageHandler.sendMessage(openMessage);
        }

        public void afteronesecond() {
        }
    }
    
    private class WapediaWebViewClient extends CachedWebViewClient {
    	
        long lastInterceptedUrlTimestamp = 0;
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            CachedWebView view = (CachedWebView) webView;
            WLog.v("Wapedia","this intercepted url:"+url);
            WLog.v("Wapedia","last intercepted url:"+lastInterceptedUrl);
            // The same URL intercepted again within two seconds is ignored; true is always
            // returned, so the web view never navigates by itself.
            if ((url.equals(lastInterceptedUrl)) && (System.currentTimeMillis()-lastInterceptedUrlTimestamp<2000)) {
                WLog.v("Wapedia","intercepted loop detected");
            }
            else {
                // A URL counts as external when it starts with neither server address or carries
                // "external="; internal ones go through loadUrl and the cache.
                if (
                        (!url.startsWith(wapediaconfig.getServerAddress())
                        && !url.startsWith(wapediaconfig.getAlternativeServerAddress()))
                        || url.contains("external=")
                    ) {
                    try {
                        // A URL containing the plugin package prefix starts the 20-step license
                        // countdown 15 seconds later unless already licensed.
                        if (url.contains("com.fendelix.")) {
                            if (!licenseManager.isLicensed("adfree")) {
                                myMessageHandler.sendMessageDelayed(myMessageHandler.obtainMessage(MESSAGE_FIND_PLUGINS_WITH_COUNTDOWN,20,0),15000);
                            }
                            WLog.v("activity", "plugin search countdown started");
                        } 
                        // The loading state is closed first, since the page itself will not
                        // change.
                        loadingFinished(view,null);
                        String exturl = url;
                        if (exturl.startsWith(wapediaconfig.getServerAddress())) exturl = "http://"+wapediaconfig.getServerName()+exturl.substring(wapediaconfig.getServerAddress().length());
                        Intent extbrowser = new Intent(Intent.ACTION_VIEW);
                        extbrowser.setData(Uri.parse(exturl));
                        WLog.v("activity","open intent for external url");
                        startActivity(extbrowser);
                    } catch (Exception e) {
                        WLog.v("activity","exception on loading external url: "+e);
                        e.printStackTrace();
                    }
                }
                else loadUrl(url);
                // Recorded only for handled URLs, so the two-second window counts from the last
                // interception that was acted on.
                lastInterceptedUrl = url;
                lastInterceptedUrlTimestamp = System.currentTimeMillis();
            }
            return true;
        }
    @Override
    public void onPageFinished(CachedWebView view, String url) {
        WLog.v("loadingtracker", "onpagefinished: "+view.getLoadMode());
        // Finishing is delegated to the activity's loadingFinished, which takes the URL from the
        // view itself.
        loadingFinished(view,loaded_url);
    }
    @Override
    public void onReceivedError(WebView view, int errorcode, String description, String debugMessage, String url) {
        // Every load error opens the error dialog for the failing URL.
        showErrorMessage(url,description,debugMessage);
    }

}
}
