package com.fendelix.wapedia.android.tools;

public class UrlCleanup {
	private String url = null;

	public UrlCleanup(String url) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Cleans up the url rest, meaning variables such as applang,
	 * aapp_res, anchorjump, aapp_prefs and ads are removed from the url.
	 */
	public void cleanupUrlRest() {
		if (url != null) {
			// Decoding "&amp;" first lets the patterns below match parameters whose separator was
			// HTML-escaped.
			url = url.replaceAll("\\&amp;", "&");
			// Each pattern also removes the leading ? or &, so removing the first parameter can
			// leave the query without its ?.
			url = url.replaceAll("[\\?\\&]applang=[a-z\\,]*", "");
			url = url.replaceAll("[\\?\\&]aapp_res=[0-9x]*", "");
			url = url.replaceAll("[\\?\\&]anchorjump=[0-9\\.]*", "");
			url = url.replaceAll("[\\?\\&]aapp_prefs=[a-z\\,0-9\\:]*", "");
			url = url.replaceAll("[\\?\\&]ads=[a-z0-9]*", "");

			// Example: "/w?applang=en&x=1" becomes "/w&x=1", then "/w?x=1". A & at index 0 is left
			// as is.
			if (url.indexOf("?") == -1 && url.indexOf("&") > 0) {
				url = url.replaceFirst("\\&", "?");
			}
		}
	}

	public void cleanupPrefix(String prefix) {
		if (url != null && url.startsWith(prefix)) {
			url = url.substring(prefix.length());
		}
	}

	/**
	 * Removes request parameters that do not change the resource,
	 * as well as the fragment, so the url can be used as a cache key.
	 */
	public void cleanupUrlForCache() {
		if (url != null) {
			url = url.replaceAll("\\&amp;", "&");
			url = url.replaceAll("[\\?\\&]metareload=1", "");
			url = url.replaceAll("[\\?\\&]siteselect=[a-z]*", "");
			url = url.replaceAll("[\\?\\&]appver=[0-9\\.a-z\\,]*", "");
			url = url.replaceAll("[\\?\\&]sid=[0-9\\.a-z]*", "");
			url = url.replaceAll("[\\?\\&]appsearchsite=[a-z]*", "");
			url = url.replaceAll("[\\?\\&]hostname=[a-z\\.]*", "");
			url = url.replaceAll("[\\?\\&]aapp_res=[0-9x]*", "");
			url = url.replaceAll("[\\?\\&]aapp_barsizes=[0-9x\\,\\-]*", "");
			url = url.replaceAll("[\\?\\&]aapp_adrate=[0-9x\\,\\-]*", "");
			url = url.replaceAll("[\\?\\&]subhost=androidapp", "");
			url = url.replaceAll("[\\?\\&]fbck_lat=[a-z0-9\\,]*", "");
			url = url.replaceAll("[\\?\\&]cc_reqtype=[a-z]*", "");
			url = url.replaceAll("[\\?\\&]cc_reload=[0-9]*", "");
			url = url.replaceAll("[\\?\\&]cc_confdig=[0-9a-zA-Z]*", "");
			url = url.replaceAll("[\\?\\&]cc_invcache=[a-z0-9]*", "");
			url = url.replaceAll("[\\?\\&]noads=[a-zA-Z0-9]*", "");
			
			if (url.indexOf("?") == -1 && url.indexOf("&") > 0) {
				url = url.replaceFirst("\\&", "?");
			}

			if(url.contains("#")) {
			 	// Everything from the first # on is dropped, so urls differing only in the
			 	// fragment share one cache key.
			 	url = url.substring(0, url.indexOf("#"));
			}
		}
	}

	/**
	 * Extracts the path (including the parameters) and returns
	 * this string
	 * 
	 * @return the path, or null if the url is null
	 */

	public String getPath() {
		String ret = null; // null if url is null

		if (url == null) {

		} else if (url.length() > 0 && url.charAt(0) == '/') {
			ret = url;
		} else if (url.equals("")) {
			ret = url;
		} else {
			int pos = url.indexOf("/", 8);
			if (pos > 8) {
				ret = this.url.substring(pos);
			} else {
				ret = "";
			}
		}

		return ret;

	}

	/**
	 * Cleanup the url. There are some urls that lead to the same
	 * resource. To reduce the storage for those, it helps to clean
	 * them up using some project specific knowledge.
	 */
	public void xcleanupUrlAll() {
		if (url != null) {
			// Both passes decode &amp; and restore a missing ? themselves, so either also works on
			// its own.
			cleanupUrlForCache();
			cleanupUrlRest();
		}
	}

}
