package com.fendelix.downloadlib;

/**
 * an item showing the content of a specific url, as it is received from the caching server, containing all meta information, like an expiration date etc
 */
public class ResourceItem {
	private CacheURL url; // the URL of this resource. contains redirect urls if there were any
	private CacheURL originalUrl; // the original URL of this resource without any redirects
	private String contentType = null; // string like "text/html"
	private byte[] content_bytes = null;
	private int cacheExpireTimestamp = -1;
	private int cacheInsertTimestamp = -1;
	private int networkState;
	private String name;
	private String redirect = null;
	private int errorCode = 0;
	private long latency = 0;
	private String debugMessage = null;
	private int source = 0;
	private int httpStatusCode = 0;

	public static final int SOURCE_UNKNOWN = 0;
	public static final int SOURCE_NETWORK = 1;
	public static final int SOURCE_CACHE = 2;

	public ResourceItem() {
		// nothing here yet
	}

	public ResourceItem(ResourceItem resitem) {
		// Copies every field but latency and httpStatusCode, which stay 0 in the copy. The content
		// array is shared, not duplicated, so changing its bytes affects both items.
		setCacheExpireTimestamp(resitem.getCacheExpireTimestamp());
		// This getter fills in the current time when the source had no insert time, so the copy
		// always ends up with a real timestamp instead of -1.
		setCacheInsertTimestamp(resitem.getCacheInsertTimestamp());
		setContent(resitem.getContentBytes());
		setContentType(resitem.getContentType());
		setDebugMessage(resitem.getDebugMessage());
		setErrorCode(resitem.getErrorCode());
		setRedirect(resitem.getRedirect());
		setName(resitem.getName());
		setNetworkState(resitem.getNetworkState());
		setSource(resitem.getSource());
		// setUrl also sets originalUrl while it is still null, so the next line must come after it
		// to carry over the source's originalUrl.
		setUrl(resitem.getUrl());
		setOriginalUrl(resitem.getOriginalUrl());
	}

	/**
	 * the cache expire timestamp defines until when we are allowed to use the
	 * cached resource item without again going through an online request
	 */
	public int getCacheExpireTimestamp() {
		return cacheExpireTimestamp;
	}

	/**
	 * the cache expire timestamp defines until when we are allowed to use the
	 * cached resource item without again going through an online request
	 */
	public void setCacheExpireTimestamp(int cacheExpire) {
		cacheExpireTimestamp = cacheExpire;
	}

	/**
	 * does return true if the cache cachelifetime is expired, i.e. if the
	 * cacheExpireTimestamp is specified and is smaller than the actual time
	 */
	public boolean isCacheExpired() {
		// -1 means no expiry; any other value is seconds since the epoch, compared against the
		// clock truncated to whole seconds.
		if (cacheExpireTimestamp == -1) {
			return false;
		} else {
			int remaining = cacheExpireTimestamp
					- (int) (System.currentTimeMillis() / 1000);
			return remaining <= 0;
		}
	}

	/**
	 * set a cachelifetime to cache this resource item. If -1 is specified the
	 * item never expires
	 */
	public void setCacheLifetime(int cacheLifetime) {
		if (cacheLifetime == -1) {
			this.cacheExpireTimestamp = -1;
		} else {
			// A lifetime of 3600 set at second 1000000 gives an expiry of 1003600. A lifetime of 0
			// or less expires the item at once, except -1, which means never.
			this.cacheExpireTimestamp = (int) (System.currentTimeMillis() / 1000) + cacheLifetime;
		}
	}

	/**
	 * the cache insert timestamp specifies the time when this resource item was
	 * inserted into the cache. If it is not set yet, the current time is used.
	 */
	public int getCacheInsertTimestamp() {
		// The lazy default is stored, so the first read fixes the insert time and later reads
		// return that same value.
		if (cacheInsertTimestamp == -1) {
			cacheInsertTimestamp = (int) (System.currentTimeMillis() / 1000);
		}
		return cacheInsertTimestamp;
	}

	/**
	 * the cache insert timestamp specifies the time when this resource item was
	 * inserted into the cache.
	 */
	public void setCacheInsertTimestamp(int cacheInsertTimestamp) {
		this.cacheInsertTimestamp = cacheInsertTimestamp;
	}

	/**
	 * get age of cache item in seconds
	 */
	public int getCacheAge() {
		// Reading the age may itself set the insert time to now, so the first call on a fresh item
		// returns 0.
		return (int) (System.currentTimeMillis() / 1000) - getCacheInsertTimestamp();
	}

	/**
	 * error codes: 0 - all fine, anything else - something wrong
	 * */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * error codes: 0 - all fine, anything else - something wrong
	 * */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasError() {
		return this.errorCode != 0;
	}

	public boolean hasData() {
		return content_bytes != null;
	}

	public boolean isRedirect() {
		return this.redirect != null;
	}
	
	public void setHttpStatusCode(int statusCode) {
		this.httpStatusCode = statusCode;
	}
	
	public int getHttpStatusCode() {
		return this.httpStatusCode;
	}

	/**
	 * get redirect url. If this resource is a redirect this returns the redirect url.
	 */
	public String getRedirect() {
		return this.redirect;
	}

	/**
	 * set redirect url. If this resource is a redirect this is the redirect url.
	 */
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public void setUrl(CacheURL url) {
		this.url = url;
		// originalUrl is set only by the first setUrl call, so the URL before any redirects is
		// kept while url follows them.
		if (this.originalUrl == null) {
			this.originalUrl = url;
		}
	}

	/**
	 * returns the original url of this resource, i.e. the first url that was
	 * set before any redirects
	 */
	public CacheURL getOriginalUrl() {
		return this.originalUrl;
	}

	/**
	 * sets the original url of this resource, i.e. the url before any redirects
	 */
	public void setOriginalUrl(CacheURL originalUrl) {
		this.originalUrl = originalUrl;
	}

	/**
	 * get the content Type of the mime type. if not known "text/html" is
	 * returned
	 */
	public String getContentType() {
		if (contentType == null) {
			// A null content type is reported as "text/html", so callers never get null here.
			return "text/html";
		} else {
			return contentType;
		}
	}

	/**
	 * set the content Type of the mime type.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContentBytes() {
		if (content_bytes != null) {
			return content_bytes;
		} else {
			return null;
		}
	}

	public StringBuffer getContentStringBuffer() {
		if (content_bytes != null) {
			// Bytes are decoded with the platform default charset, which can garble text stored in
			// a different encoding.
			return new StringBuffer(new String(content_bytes));
		} else {
			return null;
		}
	}

	public String getContentString() {
		if (content_bytes != null) {
			return new String(content_bytes);
		} else {
			return null;
		}
	}

	public void setContent(byte[] content) {
		this.content_bytes = content;
	}

	public void setContent(String content) {
		// Throws NullPointerException on null, unlike the byte[] overload, which accepts null and
		// clears the content.
		this.content_bytes = content.getBytes();
	}

	public void setContent(StringBuffer content) {
		this.content_bytes = content.toString().getBytes();
	}

	/**
	 * returns the final url that sends data
	 */
	public CacheURL getUrl() {
		return this.url;
	}

	public long getLatency() {
		return this.latency;
	}

	public void setLatency(long latency) {
		this.latency = latency;
	}

	public int getContentSize() {
		if (content_bytes != null) {
			return content_bytes.length;
		} else {
			// With no content the size is 0, so an empty array and absent content look the same
			// here; use hasData to tell them apart.
			return 0;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNetworkState() {
		return networkState;
	}

	public void setNetworkState(int networkState) {
		this.networkState = networkState;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	public void setDebugMessage(String debugMessage) {
		this.debugMessage = debugMessage;
	}

	/**
	 * the source tells where this item has been retrieved from (see constants of this class)
	 * */
	public int getSource() {
		return source;
	}

	/**
	 * the source tells where this item has been retrieved from (see constants of this class)
	 * */
	public void setSource(int source) {
		this.source = source;
	}
}
