package com.fendelix.downloadlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Cache is the frontend of the cache library.
 * Developers call requestData to get internet data or files.
 * 
 */

public class Cache
{
    private static final String LOG_TAG = "Cache";  // for logging-functions
    private Context context = null;
    private boolean serviceIsBound = false;
    private CacheService cacheService = null;
    private CacheConfig cacheConfig;
    private List<DataRequest> waitingQueue;

    /**
     * Create a new cache object.
     * 
     * @param _context
     * @param _cacheConfig
     */
    public Cache(Context _context, CacheConfig _cacheConfig)
    {
        // The application context is kept so the binding does not hold on to an activity that may
        // be destroyed.
        context = _context.getApplicationContext();
        cacheConfig = _cacheConfig;
        // if a requests is added before the cache service is ready
        // put it in this list and add it as soon as the cache service is ready.
        // Synchronized because requestData may add from one thread while onServiceConnected drains
        // on the main thread; iteration still needs an explicit lock on the list.
        waitingQueue = Collections.synchronizedList(new LinkedList<DataRequest>());
    }

    /**
     * Build connection to the cache service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = ((CacheService.LocalBinder)service).getService();
            // init runs before the queued requests are handed over, so they see the configuration.
            cacheService.init(cacheConfig);
            synchronized (waitingQueue) {
                if (!waitingQueue.isEmpty()) {
                    Iterator<DataRequest> itr = waitingQueue.iterator();
                    while (itr.hasNext()) {
                        // Queued requests are passed on in the order they were added.
                        cacheService.requestData(itr.next());
                    }
                    waitingQueue.clear();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Later requests go to the waiting queue until the next connection; serviceIsBound
            // stays true, so requestData binds again.
            cacheService = null;
        }
    };

    /**
     * Request an url. If the cache service is not ready yet, the request is
     * kept in the waiting queue until the service is connected.
     *
     */
    public void requestData(DataRequest request)
    {
        // break on invalid input
        if (request == null)
            return;
        // A request without a URL is dropped silently and never queued.
        if (request.getUrl() == null || request.getUrl().getUrl() == null)
            return;

        // bind service
        if (serviceIsBound == false)
            doBindCacheService();

        // check service
        if (cacheService == null)
            doBindCacheService();

        // add the request in the cache service class; checked under the queue's lock, so a request
        // is either handed over here or queued before onServiceConnected drains the queue
        synchronized (waitingQueue) {
            if (cacheService != null && serviceIsBound) {
                // Binding is asynchronous, so on the first call cacheService is still null and the
                // request goes to the queue instead.
                cacheService.requestData(request);
            } else {
                // or add it to the waiting queue
                waitingQueue.add(request);
            }
        }
    }

    /**
     * Request an url and send the specified message with the request.
     * 
     * @param request
     * @param returnMessage sent when done
     */
    public void requestData(DataRequest request, Message returnMessage)
    {
        if (request != null) {
            // The message is set before delegating, so a null request is ignored here and not
            // queued.
            request.setReturnMessage(returnMessage);
            requestData(request);
        }
    }

    /**
     * Request an url, send the specified message with the request, and additionally set a group index.
     * 
     * @param request
     * @param returnMessage sent when done
     * @param group: for later recognition which group a data request belongs to.
     */
    public void requestData(DataRequest request, Message returnMessage, int group)
    {
        if (request != null) {
            // The group is set first, then the message through the two-argument overload.
            request.setGroup(group);
            requestData(request, returnMessage);
        }
    }

    /**
     * Request an url and additionally set a group index.
     * 
     * @param request
     * @param group
     */
    public void requestData(DataRequest request, int group)
    {
        if (request != null) {
            request.setGroup(group);
            requestData(request);
        }
    }

    /**
     * Cleanup (nothing at the moment)
     */
    public void cleanup()
    {
    }

    /**
     * Unbind from the cache service.
     */
    public void quit()
    {
        doUnbindCacheService();
    }

    /**
     * Force to quit immediately.
     */
    public void forceQuit()
    {
        // Pending requests are removed before the stop flag, so the service does not start any of
        // them.
        delAllRequests();
        if (cacheService != null)
            cacheService.setForceStopFlag();
        quit();
    }

    /**
     * Delay the background saving of the cache service.
     * 
     * @param delay
     */
    public void delayBackgroundSaving(int delay)
    {
        if (cacheService != null)
            cacheService.delayBackgroundSaving(delay);
    }

    /**
     * Save an resitem in cache. Items that came from the cache are not saved again.
     * 
     * @param resitem
     */
    public void cacheResourceItem(ResourceItem resitem)
    {
        // Without a connected service the item is dropped and not queued.
        if (resitem.getSource() != ResourceItem.SOURCE_CACHE && cacheService != null)
            this.cacheService.cacheResourceItem(resitem);
    }

    /**
     * Save an item explicitly in cache (and use a specified lifetime).
     * 
     * @param resitem
     * @param cacheLifetime
     */
    public void cacheResourceItem(ResourceItem resitem, int cacheLifetime)
    {
        resitem.setCacheLifetime(cacheLifetime);
        this.cacheResourceItem(resitem);
    }

    /**
     * Remove one group of requests from the waiting list.
     * 
     * @param group
     */
    public void delRequestClassFromWaitingQueue(int group)
    {
        if (cacheService != null)
            cacheService.delRequestClassFromWaitingQueue(group);
    }

    /**
     * Remove all requests from request queues.
     */
    public void delAllRequests()
    {
        if (cacheService != null)
            cacheService.delAllRequests();
    }

    /**
     * CacheService binding management.
     * 
     */
    void doBindCacheService() {
        Intent i = new Intent(context, CacheService.class);
        context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        // Marked bound as soon as bindService is called, before onServiceConnected runs.
        serviceIsBound = true;
    }

    void doUnbindCacheService() {
        // Detach our existing connection.
        if (serviceIsBound) {
            // Only unbinds once; a second quit does nothing.
            context.unbindService(mConnection);
            serviceIsBound = false;
        }
    }
}
