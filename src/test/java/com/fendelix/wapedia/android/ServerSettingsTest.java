/*
 * Tests that the metadata of certain articles changes the app: Harbour places an AdView in the
 * adbar, Lighthouse stores server preferences, and a Chinese locale turns stealth mode on at
 * start. Stealth requests are checked through WikiServer.requests, which each such test clears
 * first and firstArticleRequest scans.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wikiserver.WikiServer;

/** What the server's metadata sets in the app: adverts, preferences and stealth mode. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
	static final String STEALTH_SERVER = "http://androidapp.wapedia.org";

	@Test
	public void anAdvertPagePutsTheAdViewInTheAdbarAndNoAdLowersTheRate() throws Exception {
		activity a = Host.start();
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Harbour"));
		WapediaLinearView adbar = (WapediaLinearView) a.findViewById(R.id.adbar);
		assertTrue(adbar.getChildAt(0) instanceof AdView);
		// The read falls back to 1 when the key is unset; after the page the stored rate is 0.99.
		assertEquals(0.99f, PreferenceManager.getDefaultSharedPreferences(a).getFloat("adsense_rate", 1), 0.0001f);
	}

	@Test
	public void serverPreferencesAreStoredAndStealthModeWrapsRequests() throws Exception {
		activity a = Host.start();
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Lighthouse"));
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("stealth_mode", null));
		assertTrue(a.wapediaconfig.isStealthMode());

		WikiServer.requests.clear();
		// In stealth mode the article path is sent encoded after b64enc:, and the shown item keeps
		// the stealth host as its base.
		assertTrue(Host.tapLink(a, STEALTH_SERVER + "/en/Harbour"));
		assertTrue(Host.html(a.webview).contains("<h1>Harbour</h1>"));
		assertTrue(firstArticleRequest().startsWith("/en/b64enc:"));
		assertEquals(STEALTH_SERVER, a.webview.getResourceItem().getUrl().getBase());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aChineseSystemTurnsStealthModeOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("last_systemlanguage", "zhsimp").putString("default_language", "en").commit();
		// Cleared before start so that the first /en/ request found is the one for the start page.
		WikiServer.requests.clear();
		activity a = Host.start();
		assertTrue(a.wapediaconfig.isStealthMode());
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));
		assertTrue(firstArticleRequest().startsWith("/en/b64enc:"));
	}

	/**
	 * Returns the first recorded request whose path starts with /en/, or none when there is none;
	 * the list is walked while holding its lock.
	 */
	private static String firstArticleRequest() {
		synchronized (WikiServer.requests) {
			for (String request : WikiServer.requests) {
				if (request.startsWith("/en/")) return request;
			}
		}
		return "none";
	}
}
