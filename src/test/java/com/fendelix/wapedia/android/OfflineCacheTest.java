/*
 * Tests of the offline cache that read its database directly through CacheDatabase at the path
 * WapediaCache gives. Once an item is in the database the test stops WikiServer, so the page that
 * follows can only come from the cache; @After starts the server again so later tests have one.
 * The expiry test writes rows with negative lifetimes, ends the activity, and runs the service
 * that the scheduled alarm would start.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.fendelix.downloadlib.CacheDatabase;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.wapediacache.CacheExpireService;
import com.fendelix.wapedia.android.wapediacache.WapediaCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import wikiserver.WikiServer;

/** The offline cache: pages read or prefetched show without the server; old entries expire. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

	@After
	public void restartServer() throws Exception {
		WikiServer.start();
	}

	/**
	 * Article rows are keyed by the path plus the config's cacheable article parameters, so the
	 * lookup must add the same parameters to find them.
	 */
	private static ResourceItem cached(String path, activity a) {
		CacheURL url = new CacheURL(path);
		url.addParameterString(a.wapediaconfig.getCacheableArticleParameters());
		return cached(url);
	}

	private static ResourceItem cached(CacheURL url) {
		// Opens and closes the database on each call so tests can poll it inside waitFor; null
		// when no row has that url.
		CacheDatabase db = new CacheDatabase(WapediaCache.getDatabasePath());
		db.open(false);
		ResourceItem item = db.getBinaryItemByUrl(url);
		db.close();
		return item;
	}

	@Test
	public void aPageReadOnceShowsFromTheCacheDatabaseWithTheServerStopped() throws Exception {
		activity a = Host.start();
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Bridge"));
		// The row is written some time after the page shows, so the test polls for it before
		// stopping the server.
		assertTrue(Host.waitFor(() -> cached("/en/Bridge", a) != null, 15000));
		WikiServer.stop();

		assertTrue(Host.showPage(a, () -> a.goBack()));
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Bridge"));
		assertTrue(Host.html(a.webview).contains("<h1>Bridge</h1>"));
		// The item shown records that its content came from the cache, not from the network.
		assertEquals(ResourceItem.SOURCE_CACHE, a.webview.getResourceItem().getSource());
	}

	@Test
	public void aPrefetchedArticleIsCachedBeforeItIsOpened() throws Exception {
		activity a = Host.start();
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/River"));
		// Opening River caches Lake without Lake ever being opened; only then is the server
		// stopped.
		assertTrue(Host.waitFor(() -> cached("/en/Lake", a) != null, 15000));
		WikiServer.stop();

		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Lake"));
		assertTrue(Host.html(a.webview).contains("<h1>Lake</h1>"));
	}

	@Test
	public void quittingSchedulesTheExpireServiceWhichDeletesEntriesExpiredOverTwoWeeks() throws Exception {
		activity a = Host.start();
		CacheDatabase db = new CacheDatabase(WapediaCache.getDatabasePath());
		db.open(false);
		// One row on each side of two weeks: lifetimes of -15 and -13 days, in seconds -1296000
		// and -1123200.
		for (int days : new int[] {15, 13}) {
			ResourceItem item = new ResourceItem();
			item.setUrl(new CacheURL("http://null/expired" + days));
			item.setContent("old");
			item.setContentType("text/plain");
			item.setCacheLifetime(-days * 86400);
			assertTrue(db.addBinaryItem(item));
		}
		db.close();

		// Ending the activity schedules the alarm; the saved intent of its PendingIntent names the
		// service to check.
		Host.controller.pause().stop().destroy();
		AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CacheExpireService.class.getName(), service.getComponent().getClassName());

		// Creating the service starts the deletion, which runs on its own, so the 15-day row is
		// polled for; the 13-day row must stay.
		Robolectric.buildService(CacheExpireService.class, service).create();
		assertTrue(Host.waitFor(() -> cached(new CacheURL("http://null/expired15")) == null, 5000));
		assertNotNull(cached(new CacheURL("http://null/expired13")));
	}
}
