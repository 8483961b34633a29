/*
 * Tests that drive the main activity with intents from outside and with calls from its page
 * scripts, then check the html the WebView last received. Each test starts the activity through
 * Host, which starts WikiServer and resolves the app's hosts to the loopback address before the
 * first page loads. Later intents go through the ActivityController that Host keeps, so they reach
 * the running activity as new intents. Preferences written before Host.start decide which page the
 * activity opens first.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What reaches the main activity from outside: links, live folder items, extras and page scripts. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

	/**
	 * Hands the intent to the running activity and waits, through Host.showPage, until the WebView
	 * gets a different page; false when none comes within the wait limit.
	 */
	private boolean deliver(activity a, Intent intent) {
		return Host.showPage(a, () -> Host.controller.newIntent(intent));
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void wikiLinksOpenTheirArticle() throws Exception {
		activity a = Host.start(view("http://de.wikipedia.org/wiki/Bruecke"));
		assertTrue(Host.html(a.webview).contains("<h1>Bruecke</h1>"));
		assertEquals("de", a.currentsite);

		// A view intent for another host still opens the article its path names, here River on the
		// en site.
		assertTrue(deliver(a, view("http://wiki-mirror.example/en/River")));
		assertTrue(Host.html(a.webview).contains("<h1>River</h1>"));
		// An intent with no action or data, only an open_url extra, opens that path.
		assertTrue(deliver(a, new Intent().putExtra("open_url", "/en/Lake")));
		assertTrue(Host.html(a.webview).contains("<h1>Lake</h1>"));
	}

	@Test
	public void liveFolderItemsOpenTheBookmarkOrItsSite() throws Exception {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		db.addBookmark("de:Bruecke", "Bruecke", "de", "Wikipedia (de)", "/de/Bruecke");
		android.database.Cursor bookmark = db.getBookmarksCursor();
		bookmark.moveToFirst();
		// The first column of the bookmarks cursor is taken as the bookmark's id, which the two
		// content URIs below carry.
		int id = bookmark.getInt(0);
		db.close();

		activity a = Host.start(view("content://wapedia/bookmarksid/" + id));
		assertTrue(Host.html(a.webview).contains("<h1>Bruecke</h1>"));
		assertTrue(deliver(a, view("content://wapedia/gotositecodebybookmarkid/" + id)));
		assertTrue(Host.html(a.webview).contains("Willkommen"));
	}

	@Test
	public void pageScriptsOpenUrlsWithThePluginAnswer() throws Exception {
		activity a = Host.start();
		// The script bridge is looked up under the name the page scripts use; the cast fails if
		// another type is registered there.
		activity.JavascriptConnector js = (activity.JavascriptConnector) shadowOf(a.webview).getJavascriptInterface("androidapp");
		assertTrue(Host.showPage(a, () -> js.plugin_urlrewrite(".nearby", "Nearby", "/en/River?plugin=%PLUGINRESPONSE%")));
		// The placeholder is replaced by the plugin's answer, which for .nearby is missing here.
		assertEquals("/en/River?plugin=missing", a.last_url);
		assertTrue(Host.showPage(a, () -> js.plugin_urlrewrite_get_list(".nearby,.unlock", "/en/Lake?plugins=%PLUGINRESPONSE%")));
		// With a list of plugins the answer is empty, so the placeholder just disappears from the
		// url.
		assertEquals("/en/Lake?plugins=", a.last_url);
		js.showdebug("a message from the page");
		// showdebug must not load a page: after a short idle the last url is still the one from
		// the list call.
		Host.waitFor(() -> false, 100);
		assertEquals("/en/Lake?plugins=", a.last_url);
	}

	@Test
	public void afterAnUpgradeTheUpdatePageOpensOnce() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("firstappversion", "150.release").putString("last_systemlanguage", "en").commit();
		activity a = Host.start();
		assertTrue(Host.html(a.webview).contains("<h1>Special:AndroidUpdate</h1>"));
		assertFalse(a.wapediaconfig.isNewUpdateMessageAvailable());
	}

	@Test
	public void aChangedSystemLanguageResetsTheDefaultSite() throws Exception {
		// The stored system language differs from the en locale the test runs with, so start drops
		// the saved default language and last page and shows the en main page.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_systemlanguage", "de").putString("default_language", "de")
				.putString("last_url", "/de/Bruecke").commit();
		activity a = Host.start();
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));
		assertEquals("en", a.getDefaultSite());
	}
}
