/*
 * CacheURL wraps a java.net.URL and can carry an override cache key. The constructors resolve the
 * string against a base or a placeholder host after decoding a few percent escapes. If parsing
 * fails, url stays null: the toString methods then return null, while getBase, getFile and getRef
 * throw. getCacheIdent gives the key that CacheBuffer and CacheDatabase store items under, and by
 * default it is the URL without its fragment. addParameter and addParameterString change the URL
 * in place.
 */
package com.fendelix.downloadlib;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CacheURL
  implements Cloneable
{
    private URL url = null; // java URL
    private String cacheIdent = null;   // overrides the url as cache key if set

    public CacheURL(String base, String absoluteUrl)
    {
        try {
            // The base is parsed first, so a malformed base also leaves url null.
            this.url = new URL(new URL(base), this.normalizeUrlString(absoluteUrl));
        } catch (MalformedURLException urlExeption) {
        }
    }

    public CacheURL(CacheURL base, String absoluteUrl)
    {
        try {
            // Without a base, absoluteUrl is parsed as given and is not normalized.
            if (base != null)
                this.url = new URL(base.getUrl(), this.normalizeUrlString(absoluteUrl));
            else
                this.url = new URL(absoluteUrl);
        } catch (MalformedURLException urlExeption) {
        }
    }

    public CacheURL(URL url)
    {
        this.url = url;
    }

    public CacheURL(String absoluteUrl)
    {
        try {
            if (absoluteUrl.startsWith("http") == true) {
                this.url = new URL(this.normalizeUrlString(absoluteUrl));
            } else if (absoluteUrl.startsWith("/") == true) {
                this.url = new URL(this.normalizeUrlString("http://null" + absoluteUrl));
            } else {
                this.url = new URL(this.normalizeUrlString("http://null/" + absoluteUrl));
            }
        } catch (MalformedURLException urlExeption) {
        }
    }

    public Object clone()
      throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String normalizeUrlString(String str)
    {
        // decode some escaped characters
        if (str == null)
            return null;
        // The replacements are literal and case-sensitive, so a lower-case "%2f" stays encoded.
        str = str.replace("%2F", "/");
        str = str.replace("%28", "(");
        str = str.replace("%29", ")");
        str = str.replace("%27", "'");
        str = str.replace("%21", "!");
        return str;
    }

    public String getBase()
    {
        return this.url.getProtocol() + "://" + this.url.getAuthority();
    }

    public URL getUrl()
    {
        return this.url;
    }

    public String getFile()
    {
        return this.url.getFile();
    }

    public String getFileAndRef()
    {
        return this.getFile() + (this.getRef() != null && this.getRef().equals("") == false ? "#" + this.getRef() : "");
    }

    public String getRef()
    {
        return this.url.getRef();
    }

    public String getCacheIdent()
    {
        return this.cacheIdent == null ? this.toStringWithoutRef() : this.cacheIdent;
    }

    public void setCacheIdent(String val)
    {
        this.cacheIdent = val;
    }

    public String toStringWithRef()
    {
        return this.url == null ? null : this.url.toExternalForm();
    }

    public String toStringWithoutRef()
    {
        String surl = null;
        if (this.url == null) {
            surl = null;
        } else {
            surl = this.url.toExternalForm();
            if (surl.indexOf("#") > 0)
                surl = surl.substring(0, surl.indexOf("#"));
        }
        return surl;
    }

    public boolean equalsWithoutRef(CacheURL otherurl)
    {
        if (otherurl == null && this.url == null)
            return true;
        if (otherurl == null || this.url == null)
            return false;
        return this.toStringWithoutRef().equals(otherurl.toStringWithoutRef());
    }

    public void addParameterString(String additionalParams)
    {
        if (this.url != null) {
            String ref = this.url.getRef();
            String furl = this.toStringWithoutRef();
            if (furl.contains("?") == true) { // url parameters are already present
                furl += "&" + additionalParams;
            } else {
                furl += "?" + additionalParams;
            }
            if (ref != null && ref.equals("") == false)
                furl += "#" + ref;

            // see if this still might be a valid url
            try {
                // If the combined string does not parse, url keeps its previous value.
                URL burl = new URL(furl);
                this.url = burl;
            } catch (MalformedURLException e) {
            }
        }
    }

    public void addParameter(String name, String value)
    {
        if (this.url != null) {
            String ref = this.url.getRef();
            String furl = this.toStringWithoutRef();

            String encodedvalue = null;
            try {
                // Only the value is form-encoded, so a value of "a b" is appended as "a+b", while
                // the name is appended unchanged.
                encodedvalue = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            if (furl.contains("?") == true) {
                furl += "&" + name + "=" + encodedvalue;
            } else {
                furl += "?" + name + "=" + encodedvalue;
            }
            if (ref != null && ref.equals("") == false)
                furl += "#" + ref;

            // see if this still might be a valid url
            try {
                URL burl = new URL(furl);
                this.url = burl;
            } catch (MalformedURLException e) {
            }
        }
    }
}
