package com.fendelix.wapedia.android.advert;

/**
 * Common interface of the advertisers shown in the adbar.
 */

interface AdvertiserInterface {
	
	public boolean isVisible();
	public boolean isShowingAd();
	
	public void setContent();
	public void setContent(String _keywords, String _url, String _urlFull);
	
	public void show();
	public void hide();
	
	public void start();
	public void stop();
	/**
	 * adProvider is one of the AdBar provider constants. setContent() with no arguments clears the
	 * content.
	 */
	public void update(int adProvider);
	public void setTheme(String _theme);

}
