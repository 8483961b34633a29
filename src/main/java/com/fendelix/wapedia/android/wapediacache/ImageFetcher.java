/*
 * Rewrites an article's HTML so that its images are loaded through the download cache. The call
 * order is: init sets the article URL and text and clears all tracking;
 * findImagesAndInsertPlaceholders swaps image paths for numbered placeholders and queues one
 * request per image; requestFromCache submits the queue. setImage and setCacheMiss record each
 * reply and report when every request has answered. insertImageData then fills each placeholder
 * with a local proxy URL, inline base64 data, or a fixed inline image tagged for later
 * replacement. Each rewrite replaces text, which callers read back through getText.
 */
package com.fendelix.wapedia.android.wapediacache;

import android.os.Handler;
import android.os.Message;

import com.fendelix.downloadlib.Base64;
import com.fendelix.downloadlib.Cache;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.tools.WLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageFetcher {

    private static final String LOG_TAG = "ImageFetcher";

    
    StringBuffer text = null;
    CacheURL articleURL = null;
    WapediaConfig wapediaconfig = null;
    
    /**
     * All maps are keyed by request name, which is the placeholder number as a string. For
     * requested and missing images only the key matters; their values are null.
     */
    private Map<String,ResourceItem> requestedImages = null;
    private Map<String,ResourceItem> missingImages = null;
    private Map<String,ResourceItem> receivedImages = null;
    private Map<String,ResourceItem> delayedImages = null;
    
    /**
     * init does not reset this counter, so placeholder numbers keep rising across articles and
     * stay unique for the whole life of the fetcher.
     */
    private int replaceIdCounter = 0;
    
    /**
     * findImagesAndInsertPlaceholders fills this queue, requestFromCache submits it, and init
     * clears it.
     */
    private LinkedList<DataRequest> requestQueue;
    private ImageProxy imageProxy = null; 

    public ImageFetcher(WapediaConfig wapediaconfig, ImageProxy imageProxy) {
        this.wapediaconfig = wapediaconfig;
        this.imageProxy = imageProxy;
        requestQueue = new LinkedList<DataRequest>();
        
        requestedImages = new HashMap<String,ResourceItem>();
        missingImages = new HashMap<String,ResourceItem>();
        receivedImages = new HashMap<String,ResourceItem>();
        delayedImages = new HashMap<String,ResourceItem>();
    }
    
    public void setWapediaConfig(WapediaConfig wc) {
        wapediaconfig = wc;
    }
    
    /**
     * Must be called before findImagesAndInsertPlaceholders. It clears the queue and all maps but
     * not replaceIdCounter.
     */
    public void init(CacheURL articleURL, StringBuffer text) {
        this.articleURL = articleURL;
        this.text = text;
        requestQueue.clear();
        requestedImages.clear();
        missingImages.clear();
        receivedImages.clear();
        delayedImages.clear();        
    }

    public synchronized boolean findImagesAndInsertPlaceholders() {

        if (text != null) {
            // Matches a quoted path that starts with /thumb/, /math/ or /pics/, such as
            // "/thumb/a/b.png" including its quotes. The reluctant match stops at the next quote.
            String REGEX_REPLACE = "\"/(thumb|math|pics)/.*?\"";
            Pattern p = Pattern.compile(REGEX_REPLACE);
            Matcher m = p.matcher(text);
            StringBuffer sb = new StringBuffer();
            
            int imagecounter = 0;
            while (m.find()) {

                // Strips the quotes and unescapes "&amp;" so the cache sees the real URL.
                String url = m.group().substring(1, m.group().length() - 1).replaceAll("&amp;", "&");
                
                if (url.contains("external=1")) {
                    // exclude urls where external=1
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));                    
                } else {                
                    // The placeholder also replaces the surrounding quotes, so
                    // replaceImageForMessage must return quoted values. For example, counter 7
                    // gives "__WAPEDIA_IMAGEFETCHER_PLACEHOLDER_7__".
                    m.appendReplacement(sb, "__WAPEDIA_IMAGEFETCHER_PLACEHOLDER_" + replaceIdCounter + "__");
                
                    DataRequest request = new DataRequest(new CacheURL(articleURL, url));                
                    // The request name equals the placeholder number, which ties cache replies
                    // back to their placeholders.
                    request.setName("" + replaceIdCounter);
                    requestQueue.add(request);
                    replaceIdCounter++;
                    imagecounter++;
                }
            }
            m.appendTail(sb);
            
            text = sb; 
            // Returns true only if at least one placeholder was inserted. No matches, only
            // external matches, or null text all give false.
            return (imagecounter != 0);
        }
        return false;
    }
    
    public synchronized void requestFromCache(Cache cache, Handler backHandler, int what, int whatCacheMiss, int requestClass, int priorityOffset) {
        
        WLog.v("ImageFetcher", "requestFromCache()");
        
        int i;
        DataRequest request;

        Iterator<DataRequest> itr = requestQueue.iterator();
        // i counts down from n-1 to 0, so with priorityOffset 10 and three queued images the
        // priorities are 13, 12 and 11.
        i = requestQueue.size();            
        while(itr.hasNext())  {
            request = itr.next();
            i--;
            
            // first images have a high priority, later ones are loaded later
            request.setPriority(priorityOffset + i + 1);
            
            // A mobile network allows two parallel downloads per group; every other state allows
            // four.
            if (wapediaconfig != null && wapediaconfig.getNetworkState() == WapediaConfig.NETWORK_MOBILE) {
                request.setMaxDownloadsInSameGroup(2);
            } else {
                request.setMaxDownloadsInSameGroup(4);
            }
            
            if (backHandler != null) {
                // Without a handler no reply messages are attached. The cache-miss message carries
                // the request name in obj, so the receiver can pass it to setCacheMiss.
                Message returnMessage = backHandler.obtainMessage(what);
                request.setReturnMessage(returnMessage);

                Message returnMessageCacheMiss = backHandler.obtainMessage(whatCacheMiss);
                returnMessageCacheMiss.obj = request.getName();
                request.setReturnCacheMissMessage(returnMessageCacheMiss);
            }
                
            // A null value marks the request as still pending; only the number of keys is used by
            // gotAllImagesOrMissMessages.
            requestedImages.put(request.getName(), null); // not yet received
            
            // The queue is not emptied here, so a second call submits the same requests again.
            cache.requestData(request, requestClass);
        }
    }

    public boolean setImage(ResourceItem resitem) {
        WLog.v("ImageFetcher", "set image: " + resitem.getName());
        // The item is keyed by its own name, which has to match the request name for the counts to
        // line up.
        receivedImages.put(resitem.getName(), resitem);
        return gotAllImagesOrMissMessages();
    }

    public boolean setCacheMiss(String imageId) {
        WLog.v("ImageFetcher", "cache miss: " + imageId);
        missingImages.put(imageId, null);
        return gotAllImagesOrMissMessages();
    }
    
    public boolean gotAllImagesOrMissMessages() {
        WLog.v("ImageFetcher", "got all images? " + requestedImages.size() + " " + receivedImages.size() + " " + missingImages.size());
        // For example, 5 requested, 3 received and 2 missed gives true. With nothing requested the
        // result is true at once. A repeated reply for the same name counts once, because these
        // are map keys.
        return (receivedImages.size() + missingImages.size() >= requestedImages.size());
    }
    
    public boolean isImageMissing(ResourceItem resitem) {
        return missingImages.containsKey(resitem.getName());
    }

    public String replaceImageForMessage(CacheURL articleURL, String key, String imageId, int localimagenumber) {

        String d;
        // One of two fixed inline PNG data URIs, chosen by whether the theme is "black".
        if (wapediaconfig.getTheme().equals("black")) {
            d = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAAAXNSR0IArs4c6QAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAxJREFUCNdjiIqKAgACIAEPNTxf8wAAAABJRU5ErkJggg==";
        } else {
            d = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAAAXNSR0IArs4c6QAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAd0SU1FB9oFGBYJHP9UXS0AAAAZdEVYdENvbW1lbnQAQ3JlYXRlZCB3aXRoIEdJTVBXgQ4XAAAADElEQVQI12N49+4dAAWYAsv4WALrAAAAAElFTkSuQmCC";
        }

        String ret;
        WLog.v("ImageFetcher", "replaceImageForMessage, replace or delay image: " + imageId);
        
        ResourceItem imageResource = null; 
        if (receivedImages != null) {
            imageResource = receivedImages.get(imageId);
        }

        // new image proxy!
        if (imageProxy != null && imageProxy.useProxy() && imageResource != null &&  imageResource.getContentSize() > 2000) {
            String urlId = imageProxy.addImage(imageResource);
            ret = "\"http://127.0.0.1:" + imageProxy.getPort() + "/imageid/" + urlId + "\"";
        } else {
            // no image proxy
            if (imageResource != null) {
                // The data-URI prefix and the closing quote are passed as the text placed around
                // the base64 encoding. A null result becomes an empty quoted string.
                ret = Base64.encodeBytes(imageResource.getContentBytes(), imageResource.getContentBytes().length, "\"data:" + imageResource.getContentType() + ";base64,", "\"");
                if (ret == null) ret = "\"\"";
            } else {
                // An image that was missed or has not arrived yet gets the theme image and the id
                // "replace_image_<id>", and is recorded in delayedImages.
                ret = "'" + d + "' id=\"replace_image_" + imageId + "\"";
                delayedImages.put(imageId, imageResource);
            }            
        }
        return ret;
    }
    
    public synchronized void insertImageData() {
        WLog.v("prefetcher", "cacheworker, insertimagedata");
        if (text != null) {
            WLog.v("prefetcher", "cacheworker, insertimagedata, there is text");
            // "[^_]*" allows no underscore inside the number, so each match ends at that
            // placeholder's own closing "__", as in "__WAPEDIA_IMAGEFETCHER_PLACEHOLDER_12__".
            String REGEX_REPLACE = "__WAPEDIA_IMAGEFETCHER_PLACEHOLDER_[^_]*__";
            
            // Create a Pattern object
            Pattern p = Pattern.compile(REGEX_REPLACE);
            // Now create matcher object.
            Matcher m = p.matcher(text);
            StringBuffer sb = new StringBuffer();

            int imagecounter = 0;
            while (m.find()) {
                
                String key = m.group();
                try {
                    // The 35-character prefix and the closing "__" are cut off, leaving "12". If
                    // parsing fails, the placeholder is left in the text unchanged.
                    String imageId = "" + Integer.parseInt(key.substring(35, key.length() - 2));
                    WLog.v("ImageFetcher", "insertImageData: found: " + key + " " + imageId);
                    
                    m.appendReplacement(sb, replaceImageForMessage(articleURL, key, imageId, imagecounter));                    
                    
                } catch (NumberFormatException e) {
                }
                
                // Counts every match, including placeholders whose number failed to parse.
                imagecounter++;
            }
            m.appendTail(sb);
            
            text = sb;
            
        }
    }

    public StringBuffer getText() {
        return text;
    }
    
    public synchronized void cleanup() {
    }
    
    public int getMissingImagesCount() {
        return missingImages.size();        
    }
    
    public int getReceivedImagesCount() {
        return receivedImages.size();        
    }
    
    public int getRequestedImagesCount() {
        return requestedImages.size();        
    }
}
