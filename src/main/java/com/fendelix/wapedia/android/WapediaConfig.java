/*
 * Gathers device facts, stored app state and user settings into one object that the rest of the
 * app queries for screen sizes, server addresses and request parameters. The constructor does all
 * setup in a fixed order. It measures the screen, classifies the device as mobile or tablet, and
 * reads the firmware level. It records first-run data (first version, user id, tablet defaults) in
 * the default shared preferences, then resolves the user agent and system language. Last, it loads
 * the stealth setting, which depends on the language. Later getters either return those fields or
 * read preferences live, and the parameter builders join them into query-string fragments.
 */
package com.fendelix.wapedia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.wapedia.android.license.LicenseManager;
import com.fendelix.wapedia.android.tools.WLog;

import java.util.List;

public class WapediaConfig {

    /* fetching modes */
    public final static int FETCHMODE_PROXY = 1;
    public final static int FETCHMODE_MESSAGE = 2;
    /* device type */
    public final static int DEVICETYPE_MOBILE = 1;
    public final static int DEVICETYPE_TABLET = 2;
    /* network connectivity keys */
    public final static int NETWORK_OFFLINE = 0;
    public final static int NETWORK_ONLINE = 1;
    public final static int NETWORK_MOBILE = 2;
    public final static int NETWORK_WIFI = 3;
    /* software version & update policy */
    private final String appversion = "166.release";
    private final String appversionSVN = "55478";
    /* spacing of the menu bars at the top and bottom of the content views (for mobiles, webview) */
    private final int spacing_top = 54;
    private final int spacing_bottom = 44;
    /* servernames */
    private final String servername = "androidapp.wapedia.mobi";
    private final String b64servername = "androidapp.wapedia.org";
    /* id of update message to show up */
    private final int updateMessage = 4;
    /* context and preferences features */
    private SharedPreferences app_preferences = null;
    private Context context = null;
    private Resources resources;
    private boolean stealthMode;
    private LicenseManager licenseManager = null;
    /* conditional members */
    private WindowManager windowmanager;
    private int resx = 0, resy = 0;
    private float resdensity = 0;
    private int devicetype = DEVICETYPE_MOBILE;
    private int firmwareversion = 0;
    private String firstappversion = null;
    private boolean updatedVersion;
    private boolean firstStartOfApp;
    private String userid = null;
    private boolean newUserId;
    private double deviceGeneration;
    /**
     * Starts as FETCHMODE_MESSAGE; only setFetchMode changes it.
     */
    private int fetchmode = FETCHMODE_MESSAGE;
    /* system language */
    String systemlanguage = "";
    /* user agent */
    private String useragent = null;

    public WapediaConfig(Context context, WindowManager windowmanager, Resources resources) {
        /* create preferences object */
        app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        /* set members */
        this.windowmanager = windowmanager;
        this.resources = resources;
        this.context = context;
        /* calculate resolution and target device type by resolution */
        calculateResolution();
        // Divides the pixel diagonal by density and 180, and also requires at least 640x480 in
        // either orientation. Example: 1280x800 at density 1.0 gives sqrt(1280²+800²) = 1509.4,
        // and 1509.4 / 180 = 8.4, so it is a tablet. 480x800 at density 1.5 gives 933 / 1.5 / 180
        // = 3.5, so it stays a mobile.
        if (((Math.sqrt(Math.pow(resx, 2) + Math.pow(resy, 2)) / resdensity) / 180.0) >= 5.0 && ((resx >= 640 && resy >= 480) || (resx >= 480 && resy >= 640))) {
            devicetype = DEVICETYPE_TABLET;
        }
        /* get android firmware version */
        try {
            // Any parse failure leaves the level at 0, so firmware checks such as the page length
            // default below treat the device as the oldest kind.
            firmwareversion = Integer.parseInt(android.os.Build.VERSION.SDK);
        } catch (Exception e) {
            firmwareversion = 0;
        }
        /* read first appversionnumber and write it to shared preferences if not already done */
        String firstappversion = app_preferences.getString("firstappversion", "none");
        /* if the preference value has not been set before, do now */
        if (firstappversion.equals("none")) {
            /* save actual version string as the first version */
            firstappversion = getVersionString();
            /* make editor */
            Editor editor = app_preferences.edit();
            editor.putString("firstappversion", firstappversion);
            editor.commit();
            /* set first start flag */
            firstStartOfApp = true;
        }
        this.firstappversion = firstappversion;
        /* set updated flag when the new appversion differs from the saved firstappversion */
        if (!firstappversion.equals(getVersionString())) {
            updatedVersion = true;
        }
        /* fetch user id or create one */
        userid = app_preferences.getString("userid", "none");
        if (userid.equals("none")) {
            // The id is "an." followed by the current time in milliseconds. It is stored once and
            // reused, so it stays stable across starts.
            userid = "an." + System.currentTimeMillis();
            Editor editor = app_preferences.edit();
            editor.putString("userid", userid);
            editor.commit();
            newUserId = true;
            /* For tablets make sure we have the smallest font size and correct page length. */
            if (devicetype == DEVICETYPE_TABLET) {
            	editor.putString("font_size", "10");
            	if (firmwareversion >= 11) {
                	editor.putString("page_length", "10");	// set page length for Honeycomb devices
            	}
            	editor.commit();
            }
        }
        // Make the "always show search bar" setting agree to whether it's a tablet or a mobile.
        if (!app_preferences.contains(WapediaPreferences.KEY_ALWAYS_SHOW_SEARCHBAR)) {
        	Editor editor = app_preferences.edit();
        	if (devicetype == DEVICETYPE_TABLET) {
    			editor.putBoolean(WapediaPreferences.KEY_ALWAYS_SHOW_SEARCHBAR, true);
        	} else {
    			editor.putBoolean(WapediaPreferences.KEY_ALWAYS_SHOW_SEARCHBAR, false);
        	}
        	editor.commit();
        }
        /* read or create user agent */
        if (!app_preferences.contains("useragent")) {
            // Only the first run creates a WebView to read its default user agent. The string is
            // stored in preferences, so later starts read it back without creating a WebView.
            setUserAgent(new WebView(context).getSettings().getUserAgentString());
            setSharedPreference("useragent", getUserAgent());
        } else {
            setUserAgent(app_preferences.getString("useragent", "Wapedia"));
        }
        /* system language variable */
        systemlanguage = calculateSystemLanguage();
        /* calculate device generation */
        deviceGeneration = calculateDeviceGeneration();
        /* load other settings */
        loadSettingsFromSharedPreferences();
        /* log output */
        WLog.v("datadirectory", Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Public and can be called again to refresh the size fields, but devicetype keeps the value
     * set in the constructor.
     */
    public void calculateResolution() {
        DisplayMetrics dm = new DisplayMetrics();
        windowmanager.getDefaultDisplay().getMetrics(dm);
        resx = dm.widthPixels;
        resy = dm.heightPixels;
        resdensity = dm.density;
    }

    
    /** load settings that can be changed in preferences activity */
    public void loadSettingsFromSharedPreferences() {
    	/* stealth mode */
    	String smb64 = app_preferences.getString("stealth_mode", "0");
    	// setStealthMode stores the flag as the string "1" or "0"; any other value, including the
    	// default "0", means off.
    	stealthMode = smb64.equals("1");
    	/* chinese languages always force stealth mode */
    	if (systemlanguage.equals("zhsimp") || systemlanguage.equals("zhtrad")) {
    		stealthMode = true;
    	}
    }
    
    
    /**
     * Example: locale zh_TW or zh_HK gives zhtrad, and any other zh country gives zhsimp. A
     * language missing from prefs_languagelist_codes is replaced by the default_site resource, or
     * by "en" when that resource contains an underscore.
     */
    public String calculateSystemLanguage() {
        Configuration configuration = resources.getConfiguration();
        String systemlanguage = configuration.locale.getLanguage();
        String systemcountry = configuration.locale.getCountry();
        if (systemlanguage.equals("zh")) {
            systemlanguage = "zhsimp";
            if (systemcountry.equals("TW")) {
                systemlanguage = "zhtrad";
            }
            if (systemcountry.equals("HK")) {
                systemlanguage = "zhtrad";
            }
        }
        /* check if language is allowed for filtering */
        String allowed_languages[] = resources.getStringArray(R.array.prefs_languagelist_codes);
        Boolean found = false;
        for (int i = 0; i < allowed_languages.length; i++) {
            if (allowed_languages[i].equals(systemlanguage)) {
                found = true;
            }
        }
        if (found == false) {
            Log.v("Wapedia", "invalid syslang:" + systemlanguage);
            systemlanguage = resources.getString(R.string.default_site);
            /* if default_site in resources can't be used, choose english as default */
            if (systemlanguage.contains("_")) {
                systemlanguage = "en";
            }
        }
        Log.v("Wapedia", "system language:" + systemlanguage);
        return systemlanguage;
    }

    /**
     * Only the two device names checked here give 1.0; every other device gives 2.0.
     */
    private double calculateDeviceGeneration() {
        WLog.v("devicenametest", android.os.Build.DEVICE);
        if (android.os.Build.DEVICE.equals("dream"))
            return 1.0;
        else if (android.os.Build.DEVICE.equals("sapphire"))
            return 1.0;
        else
            return 2.0;
    }

    public double getDeviceGeneration() {
        return this.deviceGeneration;
    }

    public String getSystemLanguage() {
        return this.systemlanguage;
    }

    public Context getContext() {
        return context;
    }
    
    /**
     * Copies the flag's current value, so this must be called again after setStealthMode for the
     * cache config to follow.
     */
    public void updateCacheConfig(CacheConfig cacheConfig) {
    	cacheConfig.setBase64RequestHack(stealthMode);
    }

    public float getResDensity() {
        return resdensity;
    }

    public int getResX() {
        return resx;
    }

    public int getResY() {
        return resy;
    }

    public int getDeviceType() {
        return devicetype;
    }

    public String getVersionString() {
        return appversion;
    }

    public String getSVNVersionString() {
        return appversionSVN;
    }

    public boolean isUpdatedVersion() {
        return updatedVersion;
    }

    /**
     * True only after an upgrade and only while the stored last_update_message (0 when unset) is
     * below updateMessage. After setNoNewUpdateMessageAvailable stores updateMessage, this returns
     * false until the number is raised.
     */
    public boolean isNewUpdateMessageAvailable() {
        if (!updatedVersion) {
            return false;
        }
        if ((updateMessage) > (app_preferences.getInt("last_update_message", 0))) {
            return true;
        } else {
            return false;
        }
    }

    public void setNoNewUpdateMessageAvailable() {
        Editor editor = app_preferences.edit();
        editor.putInt("last_update_message", updateMessage);
        editor.commit();
    }

    public int getUpdateMessageID() {
        return updateMessage;
    }

    public int getSpacingTop() {
        // Example: density 1.5 gives 54 × 1.5 = 81 pixels; the cast drops any fraction.
        return (int) (spacing_top * resdensity);
    }

    public int getSpacingBottom() {
        /* do not apply spacing for tablets */
        if (devicetype == DEVICETYPE_TABLET) {
            return 0;
        }
        // Example: on a mobile with density 1.5 this is 44 × 1.5 = 66 pixels.
        return (int) (spacing_bottom * resdensity);
    }

	public String getCssParameters() {
		// With both preferences unset, this gives "&theme=white&aapp_fontsize=7"; stored values
		// are appended as they are, without URL encoding.
		String css = "&theme=" + app_preferences.getString(WapediaPreferences.KEY_THEME, "white");
		css += "&aapp_fontsize=" + app_preferences.getString(WapediaPreferences.KEY_FONT_SIZE, "7");
		return css;
	}
	
	public String getCacheableArticleParameters() {
		StringBuffer parameters = new StringBuffer();
		// The smaller side comes first so both orientations give the same string: 800x480 at
		// density 1.5 becomes aapp_res=480x800x150.
		parameters.append("aapp_res=" + Math.min(getResX(), getResY()) + "x" +
			Math.max(getResX(), getResY()) + "x" + (int)(getResDensity() * 100));
		parameters.append("&aapp_prefs=images:" +
			app_preferences.getString(WapediaPreferences.KEY_IMAGE_SIZE, "large"));
		parameters.append(",pagelength:" + app_preferences.getString(WapediaPreferences.KEY_PAGE_LENGTH, "5"));
        /* request tablet optimized content */
        if (devicetype == DEVICETYPE_TABLET) {
        	parameters.append("&app_tablet=1");
        }
        // licenses
        if (licenseManager != null) {
        	List<String> licenseIds = licenseManager.getLicenseIds();
	        // Ids are joined by commas, so [a, b] gives &aapp_licenses=a,b. With no ids, the
	        // parameter appears only when isUnlicensed() is true.
	        if (licenseIds.size() > 0) {
		        parameters.append("&aapp_licenses=");
	        	for (int i = 0; i < licenseIds.size(); i++) {
	        		parameters.append((i>0?",":"")+licenseIds.get(i));
	        	}
	        } else if (licenseManager.isUnlicensed()) {
	        	// the unlicensed base app is sent as ad-free
	        	parameters.append("&aapp_licenses=Xadfree");
	        }
        }
        /* noads param */
        if (!app_preferences.getString("noads","").equals("")) {
        	parameters.append("&noads="+app_preferences.getString("noads",""));
        }
        /* ad rate */
        parameters.append("&aapp_adrate=" +
    			(int)(app_preferences.getFloat("adsense_rate", 1.0f)*100));
        return parameters.toString();
	}
	
	/**
	 * Carries per-install values: versions, user id, languages, server name and the stealth flag.
	 */
	public String getNonCacheableArticleParameters() {
		StringBuffer parameters = new StringBuffer();
		// appversion and id params
		parameters.append("appver=" + getVersionString() + "," + firstappversion + "," +
				firmwareversion);
        if (userid != null) {
           	parameters.append("&sid=" + userid);
        }

        // Gives the default_site resource, then the resolved system language after a comma.
        parameters.append("&applang=" + resources.getString(R.string.default_site) + (systemlanguage != null ? "," + systemlanguage : ""));
        // Always names servername, even though getServerAddress returns the other host in stealth
        // mode.
        parameters.append("&hostname=" + servername);
        
        if (stealthMode) {
        	parameters.append("&aapp_stm=1");
        }

        return parameters.toString();
	}

    /* prefs id without theme and fontsize */
    public String getPrefsID() {
        // Each entry ends with a comma, so getPrefsIDfull can append its entries straight after.
        StringBuffer prefs = new StringBuffer();
        prefs.append("img:" + app_preferences.getString(WapediaPreferences.KEY_IMAGE_SIZE, "lange") + ",");
        prefs.append("pagelen:" + app_preferences.getString(WapediaPreferences.KEY_PAGE_LENGTH, "5") + ",");
        return prefs.toString();
    }

    /* prefs id for history with theme and fontsize */
    public String getPrefsIDfull() {
        StringBuffer prefs = new StringBuffer(getPrefsID());
        prefs.append("theme:" + app_preferences.getString("theme", "white") + ",");
        prefs.append("fontsize:" + app_preferences.getString("font_size", "7") + ",");
        return prefs.toString();
    }

    /* check current internet connectivity state
     * 0 == offline
     * 1 == online, but no WLAN or Mobile
     * 2 == mobile
     * 3 == wlan
     */
    public int getNetworkState() {
        // Checks every network the system reports, not only the active one; a null list counts as
        // offline.
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkinfos = con.getAllNetworkInfo();
        int newstate;
        int state = NETWORK_OFFLINE;
        if (networkinfos == null) {
            return state;
        }
        // Keeps the highest state over all connected networks, so wifi wins over mobile, and
        // mobile wins over other connected types.
        for (NetworkInfo info : networkinfos) {
            newstate = NETWORK_OFFLINE;
            // Entries that are not connected are skipped, so they never lower the state.
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                newstate = NETWORK_ONLINE;
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    newstate = NETWORK_MOBILE;
                }
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    newstate = NETWORK_WIFI;
                }
                if (newstate > state) {
                    state = newstate;
                }
            }
        }
        return state;
    }

    /* check current firmware version */
    public int getFirmwareVersion() {
        return firmwareversion;
    }

    public String getUserID() {
        return userid;
    }

    /**
     * True only during the run in which the user id was first generated.
     */
    public boolean gotNewUserID() {
        return newUserId;
    }

    public int getFetchMode() {
        return fetchmode;
    }

    /**
     * Accepts any int without checking; the defined values are FETCHMODE_PROXY and
     * FETCHMODE_MESSAGE.
     */
    public void setFetchMode(int fm) {
        this.fetchmode = fm;
    }

    public String getApiAddress() {
        return getServerAddress();
    }

    public String getServerAddress() {
    	// Stealth mode swaps the two hosts, and getAlternativeServerAddress returns the other one,
    	// so the pair always covers both.
    	return stealthMode ? ("http://" + b64servername) : ("http://" + servername);
    }
    
    public String getAlternativeServerAddress() {
    	return stealthMode ? ("http://" + servername) : ("http://" + b64servername);
    }

    public String getServerName() {
    	return servername;
    }

    public String getTheme() {
        return app_preferences.getString("theme", "white");
    }

    public String getProxyHost() {
        return android.net.Proxy.getHost(context);
    }

    public int getProxyPort() {
        return android.net.Proxy.getPort(context);
    }

    public SharedPreferences getSharedPreferences() {
        return app_preferences;
    }

    public void setSharedPreference(String key, boolean value) {
        // Each setter uses commit, which writes synchronously, so the value is saved when the call
        // returns.
        if (app_preferences != null) {
            Editor editor = app_preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public void setSharedPreference(String key, String value) {
        if (app_preferences != null) {
            Editor editor = app_preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public void setSharedPreference(String key, float value) {
        if (app_preferences != null) {
            Editor editor = app_preferences.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }


    public boolean isStealthMode() {
		return stealthMode;
	}
    
	public void setStealthMode(boolean stealthMode) {
		// Saves the new flag. A later loadSettingsFromSharedPreferences still forces it back on
		// for the zhsimp and zhtrad languages.
		this.stealthMode = stealthMode;
		
		setSharedPreference("stealth_mode", this.stealthMode ? "1" : "0");
	}

	public String getUserAgent() {
        return useragent;
    }

    public void setUserAgent(String useragent) {
        this.useragent = useragent;
    }
    
    public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public void setLicenseManager(LicenseManager licenseManager) {
		// Until this is set, getCacheableArticleParameters sends no license parameter.
		this.licenseManager = licenseManager;
	}

    public boolean isFirstStartOfApp() {
        return firstStartOfApp;
    }

    /**
     * Example: with no saved default language and default_site "de", this returns "de". When
     * default_site is "en", the empty site falls through to the final check and also ends as "en".
     */
    public String getDefaultSite() {
    	String defaultsite = resources.getString(R.string.default_site);
    	String site = getSharedPreferences().getString(WapediaPreferences.KEY_DEFAULT_LANGUAGE, "");
    	if (site.equals("") && !defaultsite.equals("en")) {
    		site = defaultsite;
    	}
    	/* if site is still empty use en as default */
    	if (site.equals("")) {
    		site = "en";
    	}
    	return site;
    }
}
