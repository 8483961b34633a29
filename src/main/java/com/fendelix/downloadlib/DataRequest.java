/*
 * Holds the settings of one download request: the URL to fetch plus the first URL it was given,
 * the Android Messages to report results through, and scheduling, load-mode, header, retry,
 * timeout, redirect and post-data options. Most fields are written by plain setters and read by
 * getters with no range checks, so callers own the values they store. The current url can be
 * replaced at any time, while originalUrl keeps the first non-null URL the request received.
 * Redirects are tracked by a counter that incRedirectCount advances and setRedirectCount can
 * reset.
 */
package com.fendelix.downloadlib;

import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataRequest {
    public static final int LOAD_NORMAL = 1;
    public static final int LOAD_NO_CACHE = 2;
    public static final int LOAD_CACHE_ELSE_NETWORK = 3;
    /**
     * The URL to fetch now; setUrl may replace it, for example when a redirect is followed.
     */
    private CacheURL url = null;
    /**
     * Fixed at the first non-null URL assigned, so a caller can still see where the request
     * started after url changes.
     */
    private CacheURL originalUrl = null;
    private String name = null;
    private Message returnMessage = null;
    private Message returnCacheMissMessage = null;
    private int group = 0;
    private int priority = 0;
    private int loadMode = DataRequest.LOAD_NORMAL;
    /**
     * Stays null until the first addHttpRequestHeader call, and getHttpRequestHeader returns that
     * null as is.
     */
    private Map<String, String> httpRequestHeader = null;
    private int maxRetries = 2;
    private int timeout = 0;
    private int maxDownloadsInSameGroup = 4;
    private String retryIfContentTypeNotStartsWith = null;
    private boolean followRedirects = false;
    private int saveToCacheIfSuccessful  = -1;
    private byte[] postData = null;
    private int redirectCount = 0;
    
    /**
     * originalUrl is always null at this point, so it takes the given URL; if that URL is null it
     * stays null until setUrl supplies one.
     */
    public DataRequest(CacheURL url) {
        this.url = url;
        
        if (originalUrl == null) {
            originalUrl = this.url;
        }
    }
    
    public DataRequest(String urlString) {
        this.url = new CacheURL(urlString);

        if (originalUrl == null) {
            originalUrl = this.url;
        }
    }
        
    public CacheURL getUrl() {
        return this.url;
    }

    public CacheURL getOriginalUrl() {
        return this.originalUrl;
    }    
    
    /**
     * Only fills originalUrl while it is still null: built with A, then setUrl(B), gives url B and
     * original A.
     */
    public void setUrl(CacheURL url) {
        this.url = url;
        
        if (originalUrl == null) {
            originalUrl = this.url;
        }
    }

    public Message getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(Message returnMessage) {
        this.returnMessage = returnMessage;
    }

    public Message getReturnCacheMissMessage() {
        return returnCacheMissMessage;
    }

    public void setReturnCacheMissMessage(Message returnCacheMissMessage) {
        this.returnCacheMissMessage = returnCacheMissMessage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLoadMode() {
        return loadMode;
    }

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    /**
     * Creates the map on first use; adding the same name again replaces its earlier value.
     */
    public void addHttpRequestHeader(String name, String value) {
        if (httpRequestHeader == null) {
            httpRequestHeader = new HashMap<String, String>();
        }
        httpRequestHeader.put(name, value);
    }
    
    public Map<String, String> getHttpRequestHeader() {
        return httpRequestHeader;
    }

    public String getHttpRequestHeaderAsString() {
        if (httpRequestHeader != null) {
            Set<Map.Entry<String, String>> set = httpRequestHeader.entrySet();
            Iterator<Map.Entry<String, String>> itr = set.iterator();
            StringBuffer sb = new StringBuffer();
            while (itr.hasNext()) {
                Map.Entry<String, String> e = itr.next();
                sb.append(e.getKey() + ": " + e.getValue() + "\r\n");
            }
            return sb.toString();
        } else {
            return null;
        }
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getGroup() {
        return group;
    }

    /**
     * The argument is stored as the group that getGroup returns.
     */
    public void setGroup(int requestClass) {
        this.group = requestClass;
    }
   
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMaxDownloadsInSameGroup() {
        return maxDownloadsInSameGroup;
    }

    public void setMaxDownloadsInSameGroup(int maxDownloadsInSameGroup) {
        this.maxDownloadsInSameGroup = maxDownloadsInSameGroup;
    }

    public String getRetryIfContentTypeNotStartsWith() {
        return retryIfContentTypeNotStartsWith;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public int getTimeout() {
        return timeout;
    }
    
    public void setRetryIfContentTypeNotStartsWith(
            String retryIfContentTypeNotStartsWith) {
        this.retryIfContentTypeNotStartsWith = retryIfContentTypeNotStartsWith;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public int getSaveToCacheIfSuccessful() {
        return saveToCacheIfSuccessful;
    }

    public void setSaveToCacheIfSuccessful(int saveToCacheIfSuccessful) {
        this.saveToCacheIfSuccessful = saveToCacheIfSuccessful;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    /**
     * Increments first and returns the new count, so the first call on a fresh request returns 1.
     */
    public int incRedirectCount() {
        redirectCount++;
        return redirectCount;
    }
    
    /**
     * Lets a caller restore or reset the count, such as back to 0.
     */
    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }
}
