/*
 * Holds one article's HTML buffer, JSON metadata and the cache ResourceItem it came from. All
 * three start null, and the setters store the given objects themselves rather than copies.
 */
package com.fendelix.wapedia.android.wapediacache;

import com.fendelix.downloadlib.ResourceItem;

import org.json.JSONObject;

public class WapediaArticle {

    JSONObject metadata = null;
    StringBuffer html = null;
    ResourceItem resourceItem = null;
    
    public WapediaArticle() {
        
    }

    public StringBuffer getHtml() {
        return html;
    }

    public void setHtml(StringBuffer html) {
        this.html = html;
    }

    public JSONObject getMetaData() {
        return metadata;
    }

    public void setMetaData(JSONObject metadata) {
        this.metadata = metadata;
    }

    public ResourceItem getResourceItem() {
        return resourceItem;
    }

    public void setResourceItem(ResourceItem resourceItem) {
        this.resourceItem = resourceItem;
    }
    

}
