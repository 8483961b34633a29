/*
 * Shows an ad banner inside the ad bar view and requests new ads as the displayed page changes.
 * Callers store keywords and page URLs with setContent, then call update, which creates the AdView
 * through startOnDemand and requests an ad only when the full URL changed or no ad has arrived
 * yet. A listener marks an ad as shown when one arrives and folds every success or failure into a
 * running rate kept in shared preferences. stop destroys the view, so the next update builds it
 * again.
 */
package com.fendelix.wapedia.android.advert;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.fendelix.wapedia.android.AdBar;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.WapediaLinearView;
import com.fendelix.wapedia.android.tools.WLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AdvertiserAdsense implements AdvertiserInterface {
	
	/**
	 * The visible_ fields hold the content of the last ad request; the new_ fields hold what
	 * setContent stored and update has not yet requested.
	 */
	private String visible_url = null;
	private String visible_url_full = null;
	private String visible_keywords = null;
	private String new_url = null;
	private String new_url_full = null;
	private String new_keywords = null;
	/**
	 * Starts true, so show does nothing until hide has run once.
	 */
	boolean visible= true;
	boolean isShowingAd =false;
	AdView adView = null;
	Activity context = null;
	private WapediaLinearView adbarview;
	private String theme=null;
	private int currentAdProvider =0;
    
	private WapediaConfig wapediaConfig;	

	public AdvertiserAdsense ( Activity appcontext, WapediaLinearView ab, String _theme, WapediaConfig wConfig) {
		context = appcontext;
		adbarview = ab;
		theme=_theme;
		wapediaConfig=wConfig;
	}
	public boolean isVisible() {return visible;}
	public boolean isShowingAd() {return isShowingAd;}
	public void setContent() {
		new_url = null; new_url_full = null; new_keywords = null;
	}
	public void setContent(String _keywords, String _url, String _urlFull) {
		new_keywords = _keywords;
		new_url = _url;
		new_url_full = _urlFull;
		WLog.v("adbar", "adsense: set content: " + _urlFull + "; keywords: " + _keywords);
	}
	public void show() {
		if (adView != null && !visible) {
			adView.setVisibility(View.VISIBLE);
			visible = true;
			WLog.v("adbar", "adsense: visible");
		}
	}
	public void hide() {
		if (adView != null && visible) {
			adView.setVisibility(View.GONE);
			visible = false;
			WLog.v("adbar", "adsense: invisible");
		}
	}
	public void start() {
	}
	
	/**
	 * Looks up setLayerType by reflection and any exception is swallowed, so on platforms without
	 * that method the view keeps its current layer.
	 */
	private void removeHardwareAcceleration(View v) {
		try {
			// switch the view to a software layer, if the platform supports it
			Method setLayerTypeMethod = v.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
			setLayerTypeMethod.invoke(v, View.LAYER_TYPE_SOFTWARE, null);
		}catch(Exception e) {
			//Ignore
		}
	} 
	
	private void updateAdStats(boolean success) {
		float adrate = wapediaConfig.getSharedPreferences().getFloat("adsense_rate", 1);
		// Keeps a moving average in which each outcome weighs 1%, starting from 1 when no rate is
		// stored: from 1, a failure gives 0.99, and a following success gives 0.99*0.99+0.01 =
		// 0.9901.
		adrate = 0.99f * adrate + (success ? 1 : 0) * 0.01f;
		wapediaConfig.setSharedPreference("adsense_rate", adrate);
	}
	
	private void startOnDemand(int adProvider) {
		//check if the adProvider has changed, if so destroy old add and create new AdView
		if (adView==null || currentAdProvider!=adProvider){
			if (adView != null)
				adView.destroy();
			currentAdProvider=adProvider;
			// If no view existed and adProvider matches neither size, adView stays null and update
			// returns without requesting an ad.
			if ( adProvider == AdBar.AD_PROVIDER_ADMOB_SMALL ) { //load adsense banner
				adView = new AdView(context, AdSize.BANNER,
						"YOUR_AD_UNIT_ID");			
			}
			else if (adProvider == AdBar.AD_PROVIDER_ADMOB_LARGE ) { //load adsense leaderboard
				adView = new AdView(context, AdSize.IAB_LEADERBOARD,
						"YOUR_AD_UNIT_ID");						
			}
			
			if ( adView != null ) {
				adbarview.removeAllViews();
				removeHardwareAcceleration(adbarview);
				adbarview.addView(adView);
				// fetch advertisement and listen for events
				AdListener vl = new AdListener () {

					@Override
					public void onDismissScreen(Ad ad) {
					}

					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
						updateAdStats(false);
					}

					@Override
					public void onLeaveApplication(Ad ad) {
					}

					@Override
					public void onPresentScreen(Ad ad) {
					}

					@Override
					public void onReceiveAd(Ad ad) {
						isShowingAd=true;
						updateAdStats(true);
					}
					
				};
				adView.setAdListener(vl);
			}
			// A new view has shown nothing yet, so this lets update request an ad even when the
			// URL is unchanged.
			isShowingAd=false;
		}
	}

	/**
	 * Clears the ad bar and drops the view, so the next update must build a new one.
	 */
	public void stop() {
		if (adView != null) {
			adbarview.removeAllViews();
			adView.destroy();
			adView = null;
		}
		isShowingAd=false;
	}
	public void update(int adProvider) {
		startOnDemand(adProvider);
		WLog.v("adbar", "adsense: update");
		if (adView == null) return;

		WLog.v("adbar", "adsense: update, new url: " + new_url_full);
		// With no content set, forgetting the last URL makes the next non-null URL always trigger
		// a request.
		if (new_url_full == null) {
			visible_url_full = null;
			return;
		}else if (visible_url_full!=null && visible_url_full.equals(new_url_full) && isShowingAd==true){
			return;
		} else {
			WLog.v("adbar", "adsense: update, do it");
			// fetch new advertisement

			visible_url = new_url;        
			visible_url_full = new_url_full;
			// Empty or null keywords are not added to the request.
			AdRequest ar = new AdRequest();

			// set keywords
			if ( ! ( new_keywords == null || new_keywords.equals(""))
			)
				ar.addKeyword(new_keywords); 	            
			// theme must not be null here, because equals is called on it. The "white" theme gets
			// light grey backgrounds and black text; any other value gets dark grey backgrounds
			// and light text.
			Map<String, Object> metrics = new HashMap<String, Object>();
			metrics.put("color_bg"    ,  theme.equals("white")?"dddddd":"333333"  );                          
			metrics.put("color_bg_top",  theme.equals("white")?"dddddd":"333333"  );                         
			metrics.put("color_border",  theme.equals("white")?"AAAAAA":"555555"  );                     
			metrics.put("color_link"  ,  theme.equals("white")?"000000":"cccccc"  );                           
			metrics.put("color_url"  ,  theme.equals("white")?"0000AA":"000099"  );
			metrics.put("color_text"  ,  theme.equals("white")?"000000":"cccccc"  );
			ar.setExtras(metrics);
			adView.loadAd(ar);
		}
	}
	
	public void setTheme(String _theme){
		theme=_theme;
	}
}
