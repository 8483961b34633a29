package com.fendelix.downloadlib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class CacheService extends Service implements Runnable {

	private final static String LOG_TAG = "CacheService";

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Timestamp in milliseconds before which background save operations are deferred
	 */
	private long noSavingBeforeThisTime = 0;

	private CachedDNSResolver dnsResolver = null;

	NBConnectionManager connectionManager = null;
	Selector selector = null;

	Thread cacheServiceThread = null;
	
	boolean stopFlag = false, forceStopFlag = false;

	private CacheConfig cacheConfig = null;
	
	CacheDatabase cacheDb = null;

	/**
	 * This tracks one request through the cache-read, waiting and downloading queues, along with
	 * its retry state and any expired cache copy.
	 */
	private class RequestConnection {
		public static final int STATE_NONE = 0, STATE_ENQUEUED = 1, STATE_DOWNLOADING = 2, STATE_DELIVERED = 3; 

		private DataRequest dataRequest = null;
		private NBConnection connection = null;

		private int state = STATE_NONE;
		private int errorCount = 0;
		private boolean triedToLoadFromCache = false;
		
		private ResourceItem expiredResourceItemFromCache = null;
		
		private long startTimestamp = 0;
		
		public RequestConnection() {}
		
		public RequestConnection(DataRequest dataRequest) {
			super();
			this.dataRequest = dataRequest;
		}
		public DataRequest getDataRequest() {
			return dataRequest;
		}
		public void setDataRequest(DataRequest dataRequest) {
			this.dataRequest = dataRequest;
		}
		public NBConnection getConnection() {
			return connection;
		}
		public void setConnection(NBConnection connection) {
			this.connection = connection;
		}
		public int getState() {
			return state;
		}
		public void setState(int state) {
			this.state = state;
		}
		public int getErrorCount() {
			return errorCount;
		}
		public void setErrorCount(int errorCount) {
			this.errorCount = errorCount;
		}
		public boolean getTriedToLoadFromCache() {
			return triedToLoadFromCache;
		}
		public void setTriedToLoadFromCache(boolean triedToLoadFromCache) {
			this.triedToLoadFromCache = triedToLoadFromCache;
		}
		public ResourceItem getExpiredResourceItemFromCache() {
			return expiredResourceItemFromCache;
		}
		public void setExpiredResourceItemFromCache(ResourceItem expiredResourceItemFromCache) {
			this.expiredResourceItemFromCache = expiredResourceItemFromCache;
		}
		public long getStartTimestamp() {
			return startTimestamp;
		}
		public void setStartTimestamp(long startTimestamp) {
			this.startTimestamp = startTimestamp;
		}
	};

	private List<RequestConnection> waitingForCacheReadQueue = null;
	
	private PriorityQueue<RequestConnection> waitingForDownloadQueue = null;

	private List<RequestConnection> downloadingQueue = null;
	
	private CacheBuffer cacheBuffer = null;
	
	public CacheService() {
		super();
		// Higher priority values come out first. Entries with equal priority have no fixed order.
		waitingForDownloadQueue = new PriorityQueue<RequestConnection>(20, new Comparator<RequestConnection>() {
			  public int compare(
					  RequestConnection a, RequestConnection b) {

				  return a.getDataRequest().getPriority()>b.getDataRequest().getPriority() ? -1 
						  : a.getDataRequest().getPriority()<b.getDataRequest().getPriority() ? 1 : 0;
			  }
		  }
		);
		downloadingQueue = Collections.synchronizedList(new LinkedList<RequestConnection>());
		waitingForCacheReadQueue = Collections.synchronizedList(new LinkedList<RequestConnection>());
	}
		
	@Override
	public void onCreate() {
		dnsResolver = new CachedDNSResolver(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		cacheBuffer = new CacheBuffer();
	}

	@Override
	public void onDestroy() {
		stopThread();
		if (cacheDb != null)
			cacheDb.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		stopFlag = false;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		stopFlag = false;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		stopThread();
		// Returning false means onRebind is not called for later binds, so onBind clears the stop
		// flag instead.
		return false;
	}

	public class LocalBinder extends Binder {
		CacheService getService() {
			// Return this instance of CacheService so clients can call public
			// methods
			return CacheService.this;
		}
	}
	
	public synchronized void startThread() {
		// Nothing starts after a stop request until onBind or onRebind clears stopFlag. A thread
		// also needs a config, so calls made before init do nothing.
		if (stopFlag == false) {
			if (cacheServiceThread == null && cacheConfig!=null) {
				Thread ctt = new Thread(this);
				ctt.start();
				cacheServiceThread = ctt;
			}
			stopFlag = false;
		}
	}
	
	public void stopThread() {
		// Tell the thread it can end processing and return from
		// whatever it's doing if it's doing something. Or return
		// immediately if it's not doing anything.
		setStopFlag();
		wakeup();
	}
	
	public void wakeup() {
		// When no thread is running, a wakeup tries to start one. This is how requestData and
		// cacheResourceItem start processing after init.
		if (stopFlag == false) {
			wakeup  = true;
			if (cacheServiceThread != null) {
				synchronized(cacheServiceThread) {
					if (cacheServiceThread != null) {
						cacheServiceThread.interrupt();
						return;
					}
				}
			}
			startThread();
		}
	}
	
	public void setStopFlag() {
		stopFlag = true;
		if (cacheServiceThread != null)
			cacheServiceThread.interrupt();
	}
	
	public void setForceStopFlag() {
		forceStopFlag = true;
		setStopFlag();
	}

	public synchronized void init(final CacheConfig cacheConfig) {
		this.cacheConfig = cacheConfig;
		startThread();
	}
	
	public void cacheResourceItem(final ResourceItem resitem) {
		cacheBuffer.addToSaveBuffer(resitem);
		wakeup();
	}
	
	public void delayBackgroundSaving(final int delay) {
		// Deferrals only ever push the time later. A shorter delay never brings saving forward.
		noSavingBeforeThisTime = Math.max(noSavingBeforeThisTime, System.currentTimeMillis()+delay);
	}

	private synchronized void openDatabaseConnection(final String databasePath) {
		cacheDb = new CacheDatabase(databasePath);
		cacheDb.open(false);
	}
	
	public boolean isWaitingForDownloadQueueEmpty() {
		synchronized(waitingForDownloadQueue) {
			return waitingForDownloadQueue.isEmpty();
		}
	}
	
	public boolean isDownloadingQueueEmpty() {
		synchronized(downloadingQueue) {
			return downloadingQueue.isEmpty();
		}
	}
	
	public int sizeOfDownloadingQueue() {
		synchronized(downloadingQueue) {
			return downloadingQueue.size();
		}
	}

	public int sizeOfDownloadingQueue(final int requestClass) {
		int count = 0;
		synchronized(downloadingQueue) {
			final Iterator<RequestConnection> itr = downloadingQueue.iterator();
			while (itr.hasNext()) {
				final RequestConnection request = itr.next();
				if (request.getDataRequest().getGroup() == requestClass)
					count++;
			}
		}
		return count;
	}

	public int highestPriorityInDownloadingQueue() {
		int highest = 0;
		synchronized(downloadingQueue) {
			for (RequestConnection request : downloadingQueue)
				if (request.getDataRequest().getPriority() > highest)
					highest = request.getDataRequest().getPriority();
		}
		return highest;
	}
	
	private boolean isUrlAlreadyDownloading(final CacheURL url) {
		if (url != null) {
			synchronized(downloadingQueue) {
				for (Iterator<RequestConnection> iterator = downloadingQueue.iterator(); iterator.hasNext();) {
					final RequestConnection rc = iterator.next();
					// Only downloads without post data count as duplicates. A POST to the same URL
					// never blocks a GET.
					if (rc.getDataRequest().getUrl().equalsWithoutRef(url) && rc.getDataRequest().getPostData()==null) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private RequestConnection getRequestForDownloading() {
		RequestConnection ret = null;
		synchronized(waitingForDownloadQueue) {
			if (waitingForDownloadQueue.isEmpty()==false) {
				// This value is taken once, before the loop, and every candidate in this call is
				// compared against the same snapshot.
				final int highestPriorityInDownloadingQueue = highestPriorityInDownloadingQueue(); 
				final List<RequestConnection> notUsed = new LinkedList<RequestConnection>();
				// The loop bound is taken before entries are removed, so the whole queue is scanned.
				// Skipped entries go to notUsed and are re-added afterwards, so nothing is lost.
				final int waiting = waitingForDownloadQueue.size();
				for (int tries=0; tries<waiting && ret==null; tries++) {
					final RequestConnection rc = waitingForDownloadQueue.remove();
					if (rc != null) {
						// If we are already downloading from the same URL, then skip this request for now
						if (isUrlAlreadyDownloading(rc.getDataRequest().getUrl())) {
							notUsed.add(rc);
							continue;
						}
						else
						// If the start timestamp is set and our time is still before this start time, we need to delay the download
						if (rc.getStartTimestamp() > 0 && rc.getStartTimestamp() > System.currentTimeMillis()) {
							notUsed.add(rc);
							continue;
						}
						// If we already are downloading a resource from the same group as this resource, then only return it if
						// the TCP Idle detector gives the OK, which says, that it is allowed to download and save this.
						else
						if (rc.getDataRequest().getMaxDownloadsInSameGroup()<=sizeOfDownloadingQueue(rc.getDataRequest().getGroup()) && connectionManager.getIdleTime()<2000) {
							notUsed.add(rc);
							continue;
						}
					    // If we download less important items while there are more important items in the downloading queue,
						// then allow it only if there are at most 2 items in the downloading queue or if the TCP idle detector
						// says, that it is allowed to download and save this.
						else
					    if (rc.getDataRequest().getPriority()<highestPriorityInDownloadingQueue && downloadingQueue.size()>2 && connectionManager.getIdleTime()<3000) {
					    	notUsed.add(rc);
							continue;
					    }
						// This is the only place a request is marked as downloading. The state is
						// set while the waiting-queue lock is still held.
						rc.setState(RequestConnection.STATE_DOWNLOADING);
						ret = rc;
					}
					else				
						break;
				}
				// Put all those not used back into the waiting queue
				for (Iterator<RequestConnection> iterator = notUsed.iterator(); iterator.hasNext();) {
					final RequestConnection rc = iterator.next();
					waitingForDownloadQueue.add(rc);
				}
			}
		}
		return ret;
	}
	
	public void delRequestClassFromWaitingQueue(final int requestClass) {
		synchronized(waitingForDownloadQueue) {
			final Iterator<RequestConnection> itr = waitingForDownloadQueue.iterator();
			while (itr.hasNext()) {
				final RequestConnection r = itr.next();
				// Only the requests of group requestClass are removed; other groups stay waiting.
				if (r.getDataRequest().getGroup() == requestClass)
					itr.remove();
			}
		}
	}
	
	/**
	 * Requests already downloading are not touched.
	 */
	public void delAllRequests() {
		synchronized(waitingForDownloadQueue) {
			waitingForDownloadQueue.clear();
		}
		synchronized(waitingForCacheReadQueue) {
			waitingForCacheReadQueue.clear();
		}
	}
	
	public void requestData(final DataRequest request) {
		// Requests without a URL are silently dropped and get no reply.
		if (	request!=null &&
				request.getUrl()!=null &&
				request.getUrl().getUrl()!=null)
		{
			final RequestConnection requestConnection = new RequestConnection(request);
			synchronized(waitingForCacheReadQueue) {
				waitingForCacheReadQueue.add(requestConnection);
			}
			wakeup();
		}
	}
	
	public void sendRequestResult(final DataRequest request, final ResourceItem resitem) {
		final Message returnMessage = request.getReturnMessage();
		if (returnMessage != null) {
			returnMessage.obj = resitem;
			if (returnMessage.getTarget() != null)
				returnMessage.getTarget().sendMessage(returnMessage);
		}
	}
	
	private void processCacheReadQueue() {
		// Check if the database is open and if not try to open it
		if (cacheDb==null && cacheConfig.getDatabaseDirectory()!=null) {
			openDatabaseConnection(cacheConfig.getDatabaseDirectory());
		}
		synchronized(waitingForCacheReadQueue) {
			// If the database connection isn't possible for some reason,
			// then just move all item over to the download-queue
			if (cacheDb == null) {
				final Iterator<RequestConnection> itr = waitingForCacheReadQueue.iterator();
				while (itr.hasNext()) {
					final RequestConnection rc = itr.next();

					// Return a cache miss message (Empty by default) to the requesting thread
					if (rc.getDataRequest().getReturnCacheMissMessage() != null)
						rc.getDataRequest().getReturnCacheMissMessage().getTarget().sendMessage(rc.getDataRequest().getReturnCacheMissMessage());

					synchronized(waitingForDownloadQueue) {
						waitingForDownloadQueue.add(rc);
					}

					itr.remove();
				}
			}
			else {
				// Create the list of urls to read from the database
				final LinkedList<CacheURL> urls = new LinkedList<CacheURL>();
				Iterator<RequestConnection> itr = waitingForCacheReadQueue.iterator();
				while (itr.hasNext()) {
					final RequestConnection rc = itr.next();
					// bypass the cache
					if (rc.getDataRequest().getLoadMode() == DataRequest.LOAD_NO_CACHE) {
						// Return the cache miss message (empty by default) to the requesting thread
						if (rc.getDataRequest().getReturnCacheMissMessage() != null)
							rc.getDataRequest().getReturnCacheMissMessage().getTarget().sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
						
						synchronized(waitingForDownloadQueue) {
							waitingForDownloadQueue.add(rc);
						}
						itr.remove();
						continue;
					}
					// Items still waiting in the save buffer are served before the database is
					// read. The copy keeps the buffered item's name untouched.
					final ResourceItem resitem = cacheBuffer.getFromSaveBuffer(rc.getDataRequest().getUrl());
					if (resitem != null) {
						final ResourceItem resitemCopy = new ResourceItem(resitem);
						resitemCopy.setName(rc.getDataRequest().getName());
						sendRequestResult(rc.getDataRequest(),resitemCopy);
						itr.remove();
						continue;	
					}
					else {
						// This URL can be retrieved from the cache, so add it to the list of urls to retrieve
						// from cache in one big (single) step
						urls.add(rc.getDataRequest().getUrl());
					}
				}
				// Now read all items at once from the cache
				final Map<String, ResourceItem> result = cacheDb.getBinaryItemsByUrl(urls);
				// Now transfer from the waiting-queue to the download queue, if no cached item was found
				// send the cached item to the requesting thread otherwise
				itr = waitingForCacheReadQueue.iterator();
				while (itr.hasNext()) {
					final RequestConnection rc = itr.next();
					// Move the request to the waiting-queue for download if the
					// desired resource item isn't available in the cache
					final String cacheIdent = rc.getDataRequest().getUrl().getCacheIdent(); 
					final ResourceItem resitem = (result==null ? null : result.get(cacheIdent));
					if (resitem==null) {
						rc.setTriedToLoadFromCache(true);
						synchronized(waitingForDownloadQueue) {
							waitingForDownloadQueue.add(rc);
						}
						// Return the cache miss message (empty by default) to the requesting thread
						if (rc.getDataRequest().getReturnCacheMissMessage() != null)
							rc.getDataRequest().getReturnCacheMissMessage().getTarget().sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
					}
					// Return the item from the cache to the requesting thread otherwise
					else {
						final ResourceItem foundResitem;
						// An item of unknown source is used as is. Any other source is copied
						// before its source and name are changed, so a shared item is never
						// changed in place.
						if (resitem.getSource()==ResourceItem.SOURCE_UNKNOWN) {
							foundResitem = resitem;
						}
						else {
							foundResitem = new ResourceItem(resitem);
						}
						foundResitem.setSource(ResourceItem.SOURCE_CACHE);
						foundResitem.setName(rc.getDataRequest().getName());

						// Ensure that the cache item wasn't expired in the meantime and if it's expired,
						// make the download request "enqueued" to be downloaded from the URL
						// (unless the load mode takes the cache before the network)
						if (foundResitem.isCacheExpired() && rc.getDataRequest().getLoadMode()!=DataRequest.LOAD_CACHE_ELSE_NETWORK) {
							rc.setExpiredResourceItemFromCache(foundResitem);
							synchronized(waitingForDownloadQueue) {
								waitingForDownloadQueue.add(rc);
							}
							// Return the cache miss message (empty by default) to the requesting thread
							if (rc.getDataRequest().getReturnCacheMissMessage() != null)
								rc.getDataRequest().getReturnCacheMissMessage().getTarget().sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
						}
						else {
							// Tell the requesting thread that the resource item is now available from the cache
							sendRequestResult(rc.getDataRequest(),foundResitem);
						}
					}

					itr.remove();
				}
			}
		}
	}
	
	private boolean processWaitingQueue() {
		final RequestConnection rc = getRequestForDownloading();
		if (rc == null) {
			return false;
		}
		// Read DNS for the URL
		final String host = rc.getDataRequest().getUrl().getUrl().getHost();
		int port = rc.getDataRequest().getUrl().getUrl().getPort();
		// A URL with no explicit port is sent to port 80.
		if (port == -1)
			port = 80;
		final String ip = dnsResolver.resolve(host);
		// A request that has failed before, or that has post data, passes true to
		// borrowConnection.
		final NBConnection connection = connectionManager.borrowConnection(ip, port, rc.getErrorCount()>0 || rc.getDataRequest().getPostData()!=null);
		if (connection != null) {
			rc.setConnection(connection);
			final String additionalHeader = rc.getDataRequest().getHttpRequestHeaderAsString();
			if (additionalHeader != null)
				connection.setAdditionalRequestHeader(additionalHeader);
			connection.connect(ip, host, port, rc.getDataRequest().getUrl().getFile(), rc.getDataRequest().getPostData());
			if (rc.getDataRequest().getTimeout() > 0)
				connection.setTimeout(rc.getDataRequest().getTimeout());
			synchronized(downloadingQueue) {
				downloadingQueue.add(rc);
			}
			return true;
		}
		else {
			// When no connection is available, the request goes back into the priority queue. It
			// keeps the downloading state that was set when it was chosen.
			synchronized(waitingForDownloadQueue) {
				// Put back in the waiting queue, because no connection has been available
				waitingForDownloadQueue.add(rc);
			}
			return false;
		}
	}
	
	private boolean processDownloadingQueue(final int maxwait) {
		boolean didSomething = false;
		try {
			// Wait on the selector and clear the selected keys before
			// letting the active connections process their data
			if (selector == null) {
				selector = connectionManager.getSelector();
			}
			// One millisecond is added so that a maxwait of 0 never reaches select(0), which would
			// block with no time limit.
			if (selector.select(maxwait+1)!=0) {
				// The selected keys are only cleared here. The connections below are polled
				// whether or not their key fired, so this set must be emptied or later selects
				// would return at once.
				Iterator<SelectionKey> keyItr = selector.selectedKeys().iterator();
				while (keyItr.hasNext()) {
					keyItr.next();
					keyItr.remove();
				}	
			}
			
			final List<NBConnection> activeConnections = connectionManager.getActiveConnections();
			for (NBConnection connection : activeConnections) {
				if (connection.process(null) == true) {
					didSomething = true;
				}
			}
			return didSomething;
		} catch(java.lang.Exception e) {
		}
		return didSomething;
	}
	
	private void finishMatchingWaitingRequests(final RequestConnection finishedRC, final ResourceItem resitem) {
		// Check the waiting queue for requests for the same URL and return the item to them,
		// but only, if the PostData field is NULL.
		if (finishedRC.getDataRequest().getPostData() == null) {
			synchronized(waitingForDownloadQueue) {
				final Iterator<RequestConnection> itr = waitingForDownloadQueue.iterator();
				while (itr.hasNext()) {
					final RequestConnection compareRC = itr.next();
					if (compareRC.getDataRequest().getUrl().equalsWithoutRef(finishedRC.getDataRequest().getUrl())) {
						final ResourceItem resitemNew = new ResourceItem(resitem);
						resitemNew.setName(compareRC.getDataRequest().getName());
						sendRequestResult(compareRC.getDataRequest(),resitemNew);
						itr.remove();
					}
				}
			}
		}
	}

	private boolean processSuccessfullConnection(final RequestConnection rc, final boolean ignoreContentErrors) {
		final DataRequest request = rc.getDataRequest();
		final NBConnection connection = rc.getConnection();

		final ResourceItem resitem = new ResourceItem();
		
		resitem.setName(request.getName());
		resitem.setContent(connection.getContent());
		resitem.setContentType(connection.getHeaderLine("Content-Type"));
		resitem.setHttpStatusCode(connection.getHttpStatusCode());
		resitem.setUrl(request.getUrl());
		resitem.setOriginalUrl(request.getOriginalUrl());
		resitem.setSource(ResourceItem.SOURCE_NETWORK);
		
		// The content type is checked against the expected prefix; a redirect response
		// is not treated as a content type error.
		boolean hasContentError = false;
		if (	rc.getDataRequest().getRetryIfContentTypeNotStartsWith() != null && 
				(resitem.getContentType()==null || resitem.getContentType().startsWith(rc.getDataRequest().getRetryIfContentTypeNotStartsWith())==false)
			)
		{
			hasContentError = true;
		}
		
		if (connection.getHeaderLine("Location") != null) {
			if (request.getFollowRedirects()) {
				// The same DataRequest object is reused with its URL replaced and sent back
				// through the cache-read queue. Its return message, name and redirect count all
				// carry over.
				final DataRequest redirectRequest = rc.getDataRequest();
				// The count is raised before it is compared, so at most 5 redirects are followed.
				// The sixth sets the too-many-redirects error.
				if (redirectRequest.incRedirectCount() <= 5) {
					final CacheURL redirectURL = new CacheURL(connection.getHeaderLine("Location"));
					redirectRequest.setUrl(redirectURL);
					requestData(redirectRequest);
					return true;
				}
				else {
					// Too many redirects
					rc.getConnection().setError(NBConnection.ERROR_TOO_MANY_REDIRECTS);
				}
			}
			else
				resitem.setRedirect(connection.getHeaderLine("Location"));
		}
			
		// A redirect response is never treated as a content-type error, even when the type prefix
		// does not match.
		if (hasContentError && connection.getHeaderLine("Location") == null) {
			// Unacceptable content type
			rc.getConnection().setError(NBConnection.ERROR_WRONG_CONTENT_TYPE);
			if (!ignoreContentErrors) {
				// Returning false leaves the connection in the downloading queue so the caller can
				// force it into the error state. Callers must not assume a false result has
				// already been cleaned up.
				return false;
			}
		}
		
		// Tell the requesting thread that the resource item is now available
		sendRequestResult(request, resitem);
		
		// Do the same for all waiting DataRequests in the waiting-queue
		finishMatchingWaitingRequests(rc, resitem);
		
		// Only cache items which are no redirects and which haven't the wrong content-type
		if (!hasContentError && connection.getHeaderLine("Location")==null && request.getSaveToCacheIfSuccessful() > 0 && resitem.hasData()) {
			resitem.setCacheLifetime(request.getSaveToCacheIfSuccessful());
			cacheResourceItem(resitem);
		}
		
		return true;
	}
	
	private void processUnsuccessfullConnection(final RequestConnection rc) {
		final DataRequest request = rc.getDataRequest();

		// Resource item available from the last attempt of loading from cache?
    	// If so take this expired item, if not create a new, empty item with
    	// just the errorcode
    	final ResourceItem resitem;
    	// The expired cache copy is returned without an error code. Only a freshly made item
    	// carries the connection's error.
    	if (rc.getExpiredResourceItemFromCache() != null) {
    		resitem = rc.getExpiredResourceItemFromCache();
    	}
    	else {
    		resitem = new ResourceItem();
    		resitem.setName(request.getName());
    		resitem.setUrl(request.getUrl());
    		resitem.setSource(ResourceItem.SOURCE_NETWORK);
    		resitem.setErrorCode(rc.getConnection().getError());
    	}

		// Tell the requesting thread that the resource item is now available
    	final Message returnMessage = request.getReturnMessage();
    	if (returnMessage != null) {
    		returnMessage.obj = resitem;
    		if (returnMessage.getTarget() != null)
    			returnMessage.getTarget().sendMessage(returnMessage);
    	}
	}
	
	private boolean processFinishedConnections() {
		synchronized(downloadingQueue) {
			final Iterator<RequestConnection> itr = downloadingQueue.iterator();
			boolean didsomething = false;
			while (itr.hasNext()) {
				final RequestConnection rc = itr.next();
				
				if (rc.getConnection().getState() == NBConnection.STATE_FINISHED_KEEPALIVE || rc.getConnection().getState() == NBConnection.STATE_FINISHED_CLOSE) {
					// Download is stored and delivered
					if (!processSuccessfullConnection(rc, rc.getErrorCount()>=rc.getDataRequest().getMaxRetries()))
						// If the content-type is not acceptable force the load to an error state here
						rc.getConnection().setState(NBConnection.STATE_ERROR);
					else {
						// Remove the dataRequest from the list
						itr.remove();
						// Return the connection to the connection pool
						connectionManager.returnConnection(rc.getConnection());						
					}
					didsomething = true;
				}
				// This check is not an else. A connection forced into the error state above is
				// handled in this same iteration.
				if (rc.getConnection().getState() == NBConnection.STATE_ERROR) {
					// Remove the dataRequest from the list
					itr.remove();
					// Return the connection to the connection pool
					connectionManager.returnConnection(rc.getConnection());

					// If the download failed then just enqueue the same request at the end of the waiting-queue again,
					// up to the number of mazimum retries is reached
					if (rc.getErrorCount() < rc.getDataRequest().getMaxRetries()) {
						// Try again later a second time
						rc.setConnection(null);
						// Make sure, that this requests start, if the request is a retry has a small delay.
						if (rc.getErrorCount()>0)
							rc.setStartTimestamp(System.currentTimeMillis()+3000);
						// The error count is raised after the delay check, so a request with a
						// retry limit of N gets N retries before processUnsuccessfullConnection
						// runs.
						rc.setErrorCount(rc.getErrorCount()+1);
						synchronized(waitingForDownloadQueue) {
							waitingForDownloadQueue.add(rc);
						}
						didsomething = true;
					}
					// If the maximum number of retries is reached, just return a result set to the caller
					else {
						processUnsuccessfullConnection(rc);
						didsomething = true;
					}
				}
			}
			return didsomething;
		}
	}
	
	public boolean saveFewItemsInWriteBuffer() {
		boolean hasMore = true;
		// When the database cannot be written, pending items are dropped rather than kept.
		if (cacheDb.hasWriteAccess()==false) {
			// Just clear the buffer and forget about the pending requests
			// when no write access is possible
			cacheBuffer.clearSaveBuffer();
			hasMore = false;
		}
		else {
			// One item is saved per call, so the loop stays responsive between writes.
			final ResourceItem resitem = cacheBuffer.getAnythingFromSaveBufferAndRemove();
			if (resitem != null) {
				cacheDb.addAnyItem(resitem);
			}
			hasMore = (cacheBuffer.isSaveBufferEmpty()==false);
		}
		return hasMore;
	}
	
	private boolean processWriteBuffer() {
		// Check if the database is open and if not try to open it
		if (cacheDb==null && cacheConfig.getDatabaseDirectory()!=null) {
			openDatabaseConnection(cacheConfig.getDatabaseDirectory());
		}
		boolean hasMore = true;
		// If the database connection isn't possible for some reason, then nothing can be saved
		if (cacheDb == null) {
			hasMore = false;
		}
		else if (cacheDb.hasWriteAccess()==false) {
			// Just clear the buffer and forget about the pending requests
			// when no write access is possible
			cacheBuffer.clearSaveBuffer();
			hasMore = false;
		}
		else {
			if (cacheBuffer.isSaveBufferEmpty()) {
				hasMore = false;
			}
			else
			if (System.currentTimeMillis()<noSavingBeforeThisTime && cacheBuffer.isSaveBufferCritical()==false) {
				// Save operation delayed
				hasMore = true;
			}				
			else
				hasMore = saveFewItemsInWriteBuffer();
		}
		return hasMore;
	}
	
	private boolean wakeup = false;
	
	private void loop() {
		boolean stop = false;
		while (!stop) {
			int sleep = 30000;
			boolean didSomething = false;

			synchronized(waitingForCacheReadQueue) {
				if (waitingForCacheReadQueue.size()>0) {
					processCacheReadQueue();
				}
			}
			
			if (stopFlag==false && isWaitingForDownloadQueueEmpty()==false) {
				// processWaitingQueue() returns false if the tried to download wasn't successful
				if (processWaitingQueue() == true) {
					didSomething = true;
					sleep = Math.min(sleep, 100);
				}
				else {
					didSomething = true;
					sleep = Math.min(sleep, 1000);
				}
			}

			// Process the write-buffer
			if (cacheBuffer.isSaveBufferEmpty()==false && forceStopFlag==false) {
				// While saving is deferred and the buffer is not critical, the sleep is shortened
				// to end 100 ms after the deferral time.
				if (System.currentTimeMillis()<noSavingBeforeThisTime && cacheBuffer.isSaveBufferCritical()==false && stopFlag==false) {
					sleep = Math.min(sleep, (int)(noSavingBeforeThisTime-System.currentTimeMillis())+100);
					didSomething = true;
				}
				else
				if (stopFlag || didSomething==false || sleep>0 || cacheBuffer.isSaveBufferCritical()) {
					if (processWriteBuffer()==true) {
						didSomething = true;
						if (cacheBuffer.isSaveBufferCritical() || stopFlag) {
							sleep = Math.min(sleep, 50);
						}
						else
							sleep = Math.min(sleep, 200);
					}
				}
			}
			else if (stopFlag) {
				stop = true;
			}
			
			if (stopFlag==false) {
				// Process the downloading-queue
				if (isDownloadingQueueEmpty()) {
					if (connectionManager.hasUnusedOpenConnections()) {
						didSomething = true;
						if (connectionManager.check()==true) {
							sleep = Math.min(100, sleep);
						}
						else {
							sleep = Math.min(5000, sleep);
						}
					}
					if (isWaitingForDownloadQueueEmpty()) {
						dnsResolver.doDelayedResolve();
					}
				}
				else {
					if (connectionManager.check() == true) {
						// A sleep of 0 makes the select below wait only 1 ms.
						sleep = 0;
						didSomething = true;
					}
					// The select waits at most 1000 ms or the current sleep value, whichever is
					// smaller.
					if (processDownloadingQueue(Math.min(1000, sleep))==true) {
						didSomething = true;
						sleep = Math.min(100, sleep);
					}
					else {
						didSomething = true;
						sleep = Math.min(100, sleep);
					}
				}
			}

			if (stopFlag==false) {
				if (processFinishedConnections()) {
					didSomething = true;
					sleep = Math.min(100, sleep);
				}
			}
			
			// If there was some action during this run-through of the loop, sleep only briefly;
			// otherwise wait until woken up for new to-do's.
			if (didSomething==true && wakeup==false && stop==false) {
				try {
					Thread.sleep(sleep+10);
				}
				catch (Exception e) {}
			}
			if (didSomething==false && wakeup==false && stop==false) {
				try {
					// With no work, the thread sleeps for about 16 minutes unless interrupted.
					Thread.sleep(1000000);
				}
				catch (Exception e) {}
			}
			wakeup = false;
		}
		// Clearing the thread reference lets a later startThread call create a new thread.
		cacheServiceThread = null;
	}		
	
	@Override
	public void run() {
		// The connection manager is created on the service thread with the config that was current
		// when the thread started.
		connectionManager = new NBConnectionManager(cacheConfig); 
		loop();
	}
	
	public void quit() {
		setStopFlag();
	}

}
