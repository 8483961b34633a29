// Stand-in for the old AdMob SDK's AdRequest (no registry serves that SDK); see README.
package com.google.ads;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
	/**
	 * Only NO_FILL here, unlike the SDK.
	 */
	public enum ErrorCode { NO_FILL }

	private final Set<String> keywords = new HashSet<String>();
	private Map<String, Object> extras = null;

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}

	public AdRequest setExtras(Map<String, Object> extras) {
		this.extras = extras;
		return this;
	}
}
