package com.fendelix.downloadlib;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds items waiting to be written, keyed by cache ident so a newer item for the same URL
 * replaces the older one.
 */
public class CacheBuffer
{
    // save buffer: cache ident => resource item
    private Map<String, ResourceItem> saveBuffer = new HashMap<String, ResourceItem>();

    /**
     * Map that drops its eldest entry once it holds more than maxEntries.
     */
    @SuppressWarnings("serial")
    public class CacheMap<K, V> extends LinkedHashMap<K, V>
    {
        static final long serialVersionUID = 5;

        private int maxEntries = 5;

        public CacheMap(int _maxEntries) {
            maxEntries = _maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Returning true after an insert makes LinkedHashMap drop the eldest entry; with
            // maxEntries 3, putting a fourth key removes the first.
            return size() > maxEntries;
        }
    }

    /**
     * Cleanup (nothing at the moment)
     */
    public synchronized void cleanup()
    {
    }

    /**
     * Add to save buffer.
     * 
     * @param resitem
     */
    public synchronized void addToSaveBuffer(ResourceItem resitem)
    {
        if (resitem == null)
            return;
        // The key comes from getCacheIdent, so lookups must use a URL with the same ident.
        this.saveBuffer.put(resitem.getUrl().getCacheIdent(), resitem);
    }

    /**
     * Get an item from the save buffer
     * 
     * @param url
     * @return ResourceItem
     */
    public synchronized ResourceItem getFromSaveBuffer(CacheURL url)
    {
        return this.saveBuffer.get(url.getCacheIdent());
    }

    /**
     * Get any item out of save buffer.
     * 
     * @param remove
     * @return The item, or null if the buffer is empty.
     */
    public synchronized ResourceItem getAnythingFromSaveBuffer(boolean remove)
    {
        ResourceItem resitem = null;
        Collection<String> c = this.saveBuffer.keySet();
        Iterator<String> itr = c.iterator();
        if (itr.hasNext()) {
            // HashMap order is unspecified, so "any" item may be a different one on each call.
            String url = itr.next();
            resitem = this.saveBuffer.get(url);
            if (remove == true && resitem != null)
                this.saveBuffer.remove(url);
        }

        return resitem;
    }

    /**
     * Get any item out of save buffer.
     * 
     * @return The item, or null if the buffer is empty.
     */
    public synchronized ResourceItem getAnythingFromSaveBuffer()
    {
        return this.getAnythingFromSaveBuffer(false);
    }

    /**
     * Get any item out of save buffer and remove it.
     * 
     * @return The item, or null if the buffer is empty.
     */
    public synchronized ResourceItem getAnythingFromSaveBufferAndRemove()
    {
        return this.getAnythingFromSaveBuffer(true);
    }

    /**
     * Remove an item from the save buffer.
     * 
     * @param url
     */
    public synchronized void removeFromSaveBuffer(CacheURL url)
    {
        this.saveBuffer.remove(url.getCacheIdent());
    }

    /**
     * @return The save buffer.
     */
    public synchronized Map<String, ResourceItem> getSaveBuffer()
    {
        // The live map is returned; callers change it outside this lock.
        return saveBuffer;
    }

    /**
     * Clear the save buffer.
     */
    public synchronized void clearSaveBuffer()
    {
        this.saveBuffer.clear();
    }

    /**
     * @return T if the save-buffer is empty.
     */
    public synchronized boolean isSaveBufferEmpty()
    {
        return this.saveBuffer.isEmpty();
    }

    /**
     * @return T if the save-buffer is critical (more than 15 elements)
     */
    public synchronized boolean isSaveBufferCritical()
    {
        // More than 15 means 16 or more items.
        return this.saveBuffer.size() > 15;
    }
}
