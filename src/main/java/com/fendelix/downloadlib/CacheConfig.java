package com.fendelix.downloadlib;

import java.util.HashMap;
import java.util.Map;

/**
 * CacheConfig contains methods to configure
 * the cache.
 * 
 */
public class CacheConfig
{
    // browser identification, used as default "user-agent" header
    private String userAgent = "downloader";
    // directory where the database is
    private String databaseDirectory = null;
    // maps a host name to a different host name or ip to connect to
    private Map<String, String> replaceHostName = null;
    // set this to true, if requests should be base64-converted
    private boolean base64RequestHack = false;
    // close connections in the connection pool after this time without work (seconds)
    private int dropIdleConnectionsAfter = 50;
    // default timeout (seconds)
    private int defaultTimeout = 40;

    /**
     * Sets the useragent that is sent with the requests.
     * 
     * @param _userAgent (format: free, but must be sendable string)
     */
    public void setUserAgent(String _userAgent)
    {
        // This value is the default user-agent header.
        this.userAgent = _userAgent;
    }

    /**
     * @return The useragent that is sent with the requests.
     */
    public String getUserAgent()
    {
        return this.userAgent;
    }

    /**
     * Sets the directory where the cache and the database are stored.
     * 
     * @param _databaseDirectory (format: must end with "/")
     */
    public void setDatabaseDirectory(String _databaseDirectory)
    {
        // The database file name is appended directly, so the value must end with "/".
        this.databaseDirectory = _databaseDirectory;
    }

    /**
     * @return The directory where the cache and the database are stored.
     */
    public String getDatabaseDirectory()
    {
        return this.databaseDirectory;
    }

    /**
     * If a different hostname to connect with should be used.
     * 
     * @param _hostname
     * @param _ip
     */
    public void replaceHostName(String _hostname, String _ip)
    {
        if (this.replaceHostName == null)
            this.replaceHostName = new HashMap<String, String>();
        // Repeating a host name replaces its earlier target.
        this.replaceHostName.put(_hostname, _ip);
    }

    /**
     * @return Map with key=hostname and value=ip.
     */
    public Map<String, String> getReplaceHostName()
    {
        // Null until replaceHostName is called at least once.
        return this.replaceHostName;
    }

    /**
     * If a request should be base64-converted.
     * 
     * @return
     */
    public boolean isBase64RequestHack()
    {
        return this.base64RequestHack;
    }

    /**
     * Sets if a requests should be base64-converted.
     * 
     * @param _base64RequestHack
     */
    public void setBase64RequestHack(boolean _base64RequestHack)
    {
        this.base64RequestHack = _base64RequestHack;
    }

    /**
     * Number of seconds until connections from the connection pool are closed when idle.
     * 
     * @param _seconds
     */
    public void setDropIdleConnectionsAfter(int _seconds)
    {
        // The value is in seconds; the default is 50.
        this.dropIdleConnectionsAfter = _seconds;
    }

    /**
     * @return Number of seconds until connections from the connection pool are closed when idle.
     */
    public int getDropIdleConnectionsAfter()
    {
        return this.dropIdleConnectionsAfter;
    }

    /**
     * Number of seconds until a connection is timed out.
     * 
     * @param _seconds
     */
    public void setDefaultTimeout(int _seconds)
    {
        // The value is in seconds; the default is 40.
        this.defaultTimeout = _seconds;
    }

    /**
     * @return Number of seconds until a connection is timed out.
     */
    public int getDefaultTimeout()
    {
        return this.defaultTimeout;
    }
}
