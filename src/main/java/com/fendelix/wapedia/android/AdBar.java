/*
 * Keeps an advertisement bar above the article view in step with article loading, scrolling and
 * timed visibility, and tells an AdvertiserAdsense when to fetch a new ad. Callers report progress
 * through the setStatusArticle methods and content through updateContent. Reaching the visible
 * state either refreshes the ad at once or sets a flag so it is refreshed once the bar has
 * scrolled out of sight. update() turns scrollpos and the visibility flags into a vertical offset.
 * Timed work runs through adBarMessageHandler messages that re-check a stored deadline and re-post
 * themselves, so clearing the deadline makes queued messages do nothing.
 */
package com.fendelix.wapedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.fendelix.wapedia.android.advert.AdvertiserAdsense;
import com.fendelix.wapedia.android.tools.WLog;

public class AdBar {

	/**
	 * Only setStatus changes this, and its visible branch stores STATUS_AD_VISIBLE, never
	 * STATUS_ARTICLE_VISIBLE, so every setStatusArticleVisible call runs that branch again.
	 */
	private int status = STATUS_AD_INVISIBLE;

	public static final int AD_PROVIDER_NONE = 0;
	public static final int AD_PROVIDER_ADMOB_SMALL = 1;
	public static final int AD_PROVIDER_ADMOB_LARGE = 2;
	
	public static final int STATUS_AD_INVISIBLE = 1;
	public static final int STATUS_ARTICLE_LOADING = 2;
	public static final int STATUS_ARTICLE_LOADED = 3;
	public static final int STATUS_ARTICLE_VISIBLE = 4;
	public static final int STATUS_AD_VISIBLE = 5;

	private int scrollpos = 0;
	// viewheight and currentpos are internal values used for moving the ad bar
	// between its hidden and visible positions
	int viewheight = 50;
	int currentpos = 0;
	boolean visible = false;
	/**
	 * Set by updateContent and read only when the article becomes visible.
	 */
	boolean new_visibility = false;
	/**
	 * The show()/hide() switch; generalVisibilityDelayed is a millisecond deadline before which
	 * show() is ignored, 0 meaning none.
	 */
	boolean generalVisibility = true;
	long generalVisibilityDelayed = 0;
	/**
	 * Both are cleared by stopUpdateDelayedAds; a zero timestamp means no refresh is pending.
	 */
	boolean delayUpdateTillScrolledDown = false;
	long delayUpdateTillTimestamp = 0;

	private int adProvider = AD_PROVIDER_NONE;
	private String theme = "white";

	private Activity activity = null;
	private WapediaLinearView adbarview = null;
	private WapediaConfig wapediaconfig = null;
	private AdvertiserAdsense advertiserAdsense = null;
	Handler myMessageHandler = null;
	
	public static final int MESSAGE_SHOW_AD = 1;
	public static final int MESSAGE_TRY_TO_UPDATE_DELAYED_AD = 2;
	public static final int MESSAGE_CHANGE_GENERAL_VISIBILITY = 3;

	AdBar(Activity activity, WapediaLinearView view, WapediaConfig wapediaconfig, Handler messageHandler) {
		this.adbarview = view;
		this.activity = activity;
		this.wapediaconfig = wapediaconfig;
		this.myMessageHandler = messageHandler;

		// create new advertiser
		advertiserAdsense = new AdvertiserAdsense(activity, adbarview, theme, wapediaconfig);

		// start updating
		advertiserAdsense.start();
	}
	
	// change position of ad bar according to the scroll position. force applies
	// the position even if it did not change
	public void update(Boolean force) {
		int destinationpos;
		
		// calculate new position
		if (generalVisibility && visible) {
			// The bar follows the scroll but never goes above the fully hidden offset: at density
			// 1.0, scrollpos 0 gives max(-150, 60) = 60 and scrollpos 300 gives max(-150, -240) =
			// -150.
			destinationpos = Math.max(-(int)((viewheight+100)*wapediaconfig.getResDensity()), 0 - scrollpos + (int)(60.0F*wapediaconfig.getResDensity()));
		} else {
			destinationpos = (int)((-viewheight-100) * wapediaconfig.getResDensity());
		}
		
		// if scrolled down, update ads
		if (destinationpos <= -viewheight * wapediaconfig.getResDensity() &&
				delayUpdateTillScrolledDown) {
			// At or above -viewheight (-50 at density 1.0) the bar is out of sight, so a pending
			// scrolled-down refresh is scheduled one second later; each such call re-arms the
			// deadline.
			WLog.v("adbar", "show ad because scrolled to invisibility: "+destinationpos+" "+viewheight+" "+status);
			updateAdDelayed(1000);
		}
		
		// if no update of the positions is necessary, do nothing
		if (destinationpos == currentpos &&
				force == false &&
				scrollpos > 0 &&
				currentpos > 0) {
			// Skips only when nothing changed, force is false and both positions are positive;
			// force must not be null, since it is unboxed here.
			return;
		}
		
		// currentpos is written only after the offset is applied, so isScrolledDown and the skip
		// check see the last applied value.
		adbarview.offsetTopAndBottom(destinationpos);

		// remember current position
		currentpos = destinationpos;

		adbarview.invalidate();
	}
	
	private boolean isScrolledDown() {
		return (currentpos <= -viewheight * wapediaconfig.getResDensity());
	}
	
	public void setAdProvider(int adProvider) {
		this.adProvider = adProvider;
	}

	/**
	 * Passes keywords and URLs to the advertiser now but only marks that content exists; showing
	 * or hiding waits for setStatusArticleVisible.
	 */
	public void updateContent(String keywords, String url, String url_full) {
		WLog.v("adbar", "set content: "+url+"; status: "+status);
		
		// set keywords
		advertiserAdsense.setContent(keywords, url, url_full);
		
		// remember that we have some content
		new_visibility = true;
	}

	public void updateContent() {
		WLog.v("adbar", "set no content");

		// remember that we have no content
		new_visibility = false;
	}
	
	private void setStatus(int newStatus) {
		if (status == newStatus) {
			// nothing to change
			return;
		}
		
		WLog.v("adbar", "set status: "+newStatus);
		switch(newStatus) {
		case STATUS_AD_INVISIBLE:
			visible = false;
			status = STATUS_AD_INVISIBLE;
			
			// update layout
			update(true);
			break;
		// Loading states are only recorded; they neither move the bar nor touch the ad.
		case STATUS_ARTICLE_LOADING:
			status = STATUS_ARTICLE_LOADING;
			break;
		case STATUS_ARTICLE_LOADED:
			status = STATUS_ARTICLE_LOADED;
			break;
		case STATUS_ARTICLE_VISIBLE:
			// An ad already on screen is not swapped while in view; it is refreshed once the bar
			// scrolls away.
			if (new_visibility) {
				visible = true;
				status = STATUS_AD_VISIBLE;

				if (!advertiserAdsense.isShowingAd()) {
					// update ad now
					updateAdNow();
				} else {
					// wait till scrolled and then update ad
					updateAdWhenScrolledDown();
				}
			} else {
				visible = false;
				stopUpdateDelayedAds();
				status = STATUS_AD_INVISIBLE;
			}
				
			update(true);
			break;
		}
	}
	
	public void setStatusArticleLoading() {
		setStatus(STATUS_ARTICLE_LOADING);
	}

	public void setStatusArticleLoaded() {
		setStatus(STATUS_ARTICLE_LOADED);
	}

	public void setStatusArticleVisible() {
		setStatus(STATUS_ARTICLE_VISIBLE);
	}
	
	private void updateAdWhenScrolledDown() {
		// set timer to check when we are scrolled down to update the ad
		delayUpdateTillScrolledDown = true;
	}
	
	private void updateAdOnTimestamp(long timestamp) {
		delayUpdateTillTimestamp = timestamp;
		
		adBarMessageHandler.sendEmptyMessageAtTime(MESSAGE_TRY_TO_UPDATE_DELAYED_AD, timestamp - System.currentTimeMillis() + 10);		
	}
	
	private void updateAdDelayed(long delay) {
		updateAdOnTimestamp(System.currentTimeMillis() + delay);
	}
	
	private void updateAdNow() {
		// Clearing both delays first makes any still-queued refresh message find a zero deadline
		// and return.
		stopUpdateDelayedAds();
		advertiserAdsense.update(adProvider);
	}
	
	Handler adBarMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WLog.v("activity", "incoming message:"+msg.what);
			
			switch(msg.what) {
			case MESSAGE_TRY_TO_UPDATE_DELAYED_AD:
				updateAdIfNoDelayOrSetTimer();
				break;
			case MESSAGE_CHANGE_GENERAL_VISIBILITY:
				showIfAllowedOrSetTimer();
				break;
			}
		}
	};
	
	private void updateAdIfNoDelayOrSetTimer() {
		if (delayUpdateTillTimestamp == 0) {
			// nothing to update
			return;
		}
		
		WLog.v("adbar", "showAdIfNoDelayOrSetTimer");
		// Deadline not reached: re-post for the remaining time plus 10 ms so the re-check falls
		// after it, e.g. 400 ms left gives a 410 ms delay.
		if (delayUpdateTillTimestamp > 0 && System.currentTimeMillis() < delayUpdateTillTimestamp) {
			// ad must not be updated, yet
			// set a timer to update it later
			adBarMessageHandler.sendEmptyMessageDelayed(MESSAGE_TRY_TO_UPDATE_DELAYED_AD, delayUpdateTillTimestamp - System.currentTimeMillis() + 10);
		} else if (delayUpdateTillScrolledDown) {
			// update ad only if scrolled down
			if (isScrolledDown()) {
				// If not yet scrolled down nothing is re-posted; the next update() that finds the
				// bar hidden schedules a new attempt.
				WLog.v("adbar", "showAdIfNoDelayOrSetTimer: show ad because scrolled down");
				updateAdNow();
			}
		} else {
			// no delay. show ad right now.
			WLog.v("adbar", "showAdIfNoDelayOrSetTimer: show ad because there is no delay");
			updateAdNow();
		}
	}
	
	private void stopUpdateDelayedAds() {
		delayUpdateTillScrolledDown = false;
		delayUpdateTillTimestamp = 0;		
	}

	public void setScrollpos(int s) {
		scrollpos = s;
	}	

	public void setTheme(String newtheme) {
		this.theme = newtheme;
		advertiserAdsense.setTheme(theme);
	}
	
	public void show() {
		if (generalVisibilityDelayed > 0 && System.currentTimeMillis() < generalVisibilityDelayed) {
			// visibility is just allowed after a delay
		} else {
			generalVisibility = true;
			generalVisibilityDelayed = 0;
			update(true);
		}
	}
	
	public void showDelayed(long delay) {
		long timestamp = System.currentTimeMillis() + delay;
		// Keeps the later deadline, so a shorter delay never shortens an earlier one: pending
		// now+3000 with delay 1000 stays now+3000. A bar already shown stays shown.
		generalVisibilityDelayed = Math.max(generalVisibilityDelayed, timestamp);
		adBarMessageHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_GENERAL_VISIBILITY, generalVisibilityDelayed - System.currentTimeMillis() + 10);
	}
	
	public void showIfAllowedOrSetTimer() {
		// A zero deadline means show() or hide() already cleared it, so stale messages do nothing.
		if (generalVisibilityDelayed != 0) {
			if (System.currentTimeMillis() >= generalVisibilityDelayed) {
				show();
			} else {
				adBarMessageHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_GENERAL_VISIBILITY, generalVisibilityDelayed - System.currentTimeMillis() + 10);
			}
		}
	}
	
	public void hide() {
		generalVisibilityDelayed = 0;
		generalVisibility = false;
		update(true);
	}
	
	public void stop() {
		advertiserAdsense.stop();
	}
	
	public void start() {
		advertiserAdsense.start();
		updateAdDelayed(500);
	}
}
