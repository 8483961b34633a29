package com.fendelix.wapedia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.fendelix.downloadlib.CacheService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import wikiserver.WikiServer;

/**
 * The host's part that Robolectric leaves undone: the stand-in server, name resolution to it,
 * free storage, the cache service binding, the WebView's page callbacks and the looper.
 */
public class Host {

	public static CacheService cacheService;
	public static ActivityController<activity> controller;

	/** Call before the first activity of a test starts. */
	public static void prepare() throws Exception {
		WikiServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Both hosts the tests load from (ReadingTest.SERVER and
		// ServerSettingsTest.STEALTH_SERVER) map to the loopback address. commit() writes
		// synchronously, so the values are stored before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("dnsresolve_androidapp.wapedia.mobi", "127.0.0.1")
				.putString("dnsresolve_androidapp.wapedia.org", "127.0.0.1")
				.commit();
		// 1L << 30 = 1,073,741,824 blocks. This fits in an int, so the casts do not wrap. Total,
		// free and available are all equal, so storage never looks short.
		long blocks = 1L << 30;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
		// One service instance serves both sides. bindService for CacheService hands back this
		// instance's binder, so the activity and the tests share it.
		cacheService = Robolectric.setupService(CacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class),
				cacheService.onBind(new Intent()));
	}

	/** Idles the main looper (moving its clock on) until the condition holds; false after the limit. */
	public static boolean waitFor(BooleanSupplier condition, long limitMillis) {
		// The limit is wall-clock time, while each round moves the looper's clock on by 20 ms. The
		// looper clock can therefore run ahead of the limit.
		long end = System.currentTimeMillis() + limitMillis;
		while (System.currentTimeMillis() < end) {
			// Idle before checking, so work the condition depends on has been posted and run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try {
				// Gives background threads, such as network and cache writers, real time to
				// progress. Idling the looper alone does not advance them.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		// A last check after the deadline, so a condition met during the final sleep still counts.
		return condition.getAsBoolean();
	}

	/** Starts the main activity and waits until its first page shows. */
	public static activity start() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), activity.class));
	}

	public static activity start(Intent intent) throws Exception {
		// Every start runs prepare again. The server is started and the service bound anew, even
		// when a test already called prepare.
		prepare();
		controller = Robolectric.buildActivity(activity.class, intent);
		// get() before setup(), so showPage can take its "before" snapshot. The webview is still
		// null then, so the snapshot is null.
		final activity a = controller.get();
		return showPage(a, new Runnable() {
			public void run() {
				controller.setup();
			}
		}) ? a : null;
	}

	/**
	 * Runs the action, waits until it gives the WebView a new page, then lets the page finish
	 * loading as a WebView would. False when no page came.
	 */
	public static boolean showPage(final activity a, Runnable action) {
		// The check below compares by reference, not equals. A newly recorded load counts even
		// when its html matches the last one.
		final Object before = a.webview == null ? null : shadowOf(a.webview).getLastLoadDataWithBaseURL();
		action.run();
		boolean loaded = waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Object now = shadowOf(a.webview).getLastLoadDataWithBaseURL();
				return now != null && now != before;
			}
		}, 15000);
		if (loaded) {
			// as a WebView does once it has shown the page
			shadowOf(a.webview).getWebViewClient().onPageFinished(a.webview, shadowOf(a.webview).getLastLoadDataWithBaseURL().baseUrl);
			// Lets work posted from onPageFinished run before callers assert.
			waitFor(() -> false, 100);
		}
		return loaded;
	}

	/** A key press as the system delivers it: down, then up, with no idling between. */
	public static void press(android.app.Activity a, int keyCode) {
		// Down and up arrive in the same looper turn, so a held key (long press) is never seen.
		a.onKeyDown(keyCode, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
		a.onKeyUp(keyCode, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
	}

	/** A tap on a link of the page, as the WebView hands it to its client. */
	public static boolean tapLink(final activity a, final String absoluteUrl) {
		return showPage(a, new Runnable() {
			public void run() {
				// The return value is ignored. The activity loads the page itself and showPage
				// waits for it.
				shadowOf(a.webview).getWebViewClient().shouldOverrideUrlLoading(a.webview, absoluteUrl);
			}
		});
	}

	/** Opens the context menu of a button with a tap and picks the item with that title. */
	public static void chooseMenuItem(android.app.Activity a, int buttonId, String title) {
		a.findViewById(buttonId).performClick();
		choose(title);
	}

	/** Picks the item with that title from the menu that shows. */
	public static void choose(String title) {
		// Lets the dialog opened by the click be shown before it is looked up.
		waitFor(() -> false, 50);
		android.widget.ListView list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the item's toString exactly. When nothing matches, the AssertionError below
			// is thrown.
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The html last given to the WebView. */
	public static String html(WebView webView) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
		// Null before any page has been loaded.
		return data == null ? null : data.data;
	}
}
