// Stand-in for the old AdMob SDK's AdView (no registry serves that SDK); see README.
// There is no ad network here, so every loadAd answers through the listener that no ad came.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener adListener = null;

	/**
	 * Size and unit id ignored, unlike the SDK.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null) {
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}

	/** Releases the view; this stand-in holds nothing. */
	public void destroy() {
	}
}
