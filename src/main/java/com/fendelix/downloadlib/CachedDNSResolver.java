package com.fendelix.downloadlib;

import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class CachedDNSResolver {
    private HashMap<String, String>dnsCache = new HashMap<String, String>();
    private volatile String delayedResolveHostname = null;
    private SharedPreferences appPreferences = null;

    
    public CachedDNSResolver(SharedPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }
    /*
     * Resolve a specific hostname only from a static table in memory
     * 
     * If it fails to resolve anything it will return null
     */
    
    private String resolveFromStatic(String hostname) {
        String result = null;
        if (hostname.equals("androidapp.portal.example")) {
            result = "203.0.113.31";
        } else if (hostname.equals("portal.example")) {
            result = "203.0.113.31";
        } else if (hostname.equals("api.portal.example")) {
            result = "203.0.113.31";
        } else if (hostname.equals("androidapp.portal-alt.example")) {
            result = "203.0.113.38";
        }
        return result;
    }

    /*
     * Resolve a specific hostname only from shared preferences
     * that have been saved between sessions
     * 
     * If it fails to resolve anything it will return null
     */
    private String resolveFromCache(String hostname) {
        // Keys are "dnsresolve_" plus the hostname, the same prefix writeToCache uses; the two
        // must stay in step.
        return appPreferences.getString("dnsresolve_" + hostname, null);
    }
    
    /*
     * Write hostname and its resolved address to cross session shared preferences
     * that can be used to make subsequent requests faster, without having to
     * perform a DNS lookup
     */
    
    private void writeToCache(String hostname, String address) {
        // With null preferences nothing is written, but resolveFromCache still calls getString on
        // that null reference.
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            String key = "dnsresolve_" + hostname;
            edit.putString(key, address);
            edit.commit();
        }
    }
    
    /*
     * Runs DNS resolution through the system resolver; returns null on failure
     */
    
    private String resolveFromDNS(String hostname) {
        String result = null;
        try {
            InetAddress address = InetAddress.getByName(hostname);
            result = address.getHostAddress();
        } catch (UnknownHostException e) {
            result = null;
        }
        return result;
    }
    
    /*
     * Resolve hostname given the following priorities
     * 1) resolve quickly from DNS cache in memory
     * 2) resolve quickly from DNS stored between sessions (and refresh it later)
     * 3) resolve using DNS
     * 4) resolve from a static list of IP address
     */
    
    public String resolve(String hostname) {
        String result = null;
        
        synchronized(dnsCache) {
            if(dnsCache.containsKey(hostname)) {
                result = dnsCache.get(hostname);
                return result;
            }
        }
        
        // A hit from stored preferences is returned at once and the same name is queued for a
        // fresh DNS lookup, so a stale stored address is served for at most this one round.
        result = resolveFromCache(hostname);
        
        if (result != null) {
            synchronized(dnsCache) {
                dnsCache.put(hostname, result);
            }
            
            // Overwrites any hostname already queued, so when several names come from stored
            // preferences before doDelayedResolve runs, only the last one is refreshed.
            resolveLater(hostname);
            return result;
        }
        
        
        result = resolveFromDNS(hostname);

        if (result != null) {
            synchronized(dnsCache) {
                dnsCache.put(hostname, result);
            }
            
            // Only a real DNS answer is written to preferences; a static fallback address is kept
            // in memory for this session alone.
            writeToCache(hostname, result);
        
            return result;
        }
        // Reached only when preferences and DNS both return null, for example with no network and
        // nothing stored.
        result = resolveFromStatic(hostname);        
        if (result != null) {
            synchronized(dnsCache) {
                dnsCache.put(hostname,  result);
            }
        }        
        return result;
    }

    /*
     * Returns the URL without its ref; for http URLs whose host could be
     * resolved, the hostname is replaced by the resolved IP address.
     */
    public String replaceHostnameInURL(CacheURL url) {
        String host = resolve(url.getUrl().getHost());
        String result = url.toStringWithoutRef();
        
        // Carefully build URL with host replacement
        if (host != null && result.startsWith("http://" + url.getUrl().getHost())) {
            result = "http://" + host + result.substring(url.getUrl().getHost().length() + 7);
        }        
        
        return result;
    }
    
    /*
     * Record the fact that this hostname will need to be resolved
     * Perform the resolution later
     * 
     * One and only one delayed resolve can be saved at a time!
     */
    private void resolveLater(String hostname) {
        synchronized(dnsCache) {
            delayedResolveHostname = hostname;
        }
    }
    
    /*
     * Perform a later resolve if it has been saved since the last call
     * 
     * It clears the saved hostname (so no repeated resolutions are performed)
     */
    public void doDelayedResolve() {
        // read once, as another thread may queue a new name meanwhile
        String hostname = delayedResolveHostname;
        if (hostname != null) {
            String result = resolveFromDNS(hostname);
            if (result != null) {
                synchronized(dnsCache) {
                    dnsCache.put(hostname, result);
                }
                writeToCache(hostname, result);
            }
            // Cleared whether or not DNS succeeded, so a failed refresh is not retried until the
            // name is queued again; a name queued meanwhile stays queued.
            synchronized(dnsCache) {
                if (hostname.equals(delayedResolveHostname))
                    delayedResolveHostname = null;
            }
        }
    }
}
