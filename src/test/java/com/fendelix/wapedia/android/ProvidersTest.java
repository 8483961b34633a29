/*
 * Tests that query the app's content providers through the application's ContentResolver and check
 * the rows that come back. The suggestion test opens the main activity with the link taken from a
 * suggestion row. The live folder test reads the bookmark folder once before any activity exists,
 * then again after a page was read and a bookmark added.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.LiveFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content providers: search suggestions for the system search, and the live folders. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	/**
	 * With selection args the selection is set to " ?" so the provider receives them; with none,
	 * both selection and args are null.
	 */
	private static Cursor query(String uri, String... selectionArgs) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		return resolver.query(Uri.parse(uri), null, selectionArgs.length > 0 ? " ?" : null, selectionArgs.length > 0 ? selectionArgs : null, null);
	}

	/**
	 * Joins the NAME column of every row with |, and closes the cursor, so the caller cannot use
	 * it afterwards.
	 */
	private static String names(Cursor c) {
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) names.append(names.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(LiveFolders.NAME)));
		c.close();
		return names.toString();
	}

	@Test
	public void suggestionsListTitlesWithALinkTheAppOpens() throws Exception {
		// prepare starts WikiServer and sets the name resolution, which the provider needs even
		// though no activity is running.
		Host.prepare();
		Cursor c = query("content://com.fendelix.wapedia.android.contentprovider.WapediaSearchProvider/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/Ri", "Ri");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("River", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).startsWith("A river is a stream"));
		String link = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

		activity a = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertTrue(Host.html(a.webview).contains("<h1>River</h1>"));
	}

	@Test
	public void liveFoldersListBookmarksHistoryAndRecentWikis() throws Exception {
		// With no bookmarks yet the folder's names are just the empty-folder text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.livefolder_bookmarks_empty),
				names(query("content://wapedia/live_folders/bookmarks")));

		activity a = Host.start();
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/de/Bruecke"));
		a.db.addBookmark("de:Bruecke", "Bruecke", "de", "Wikipedia (de)", "/de/Bruecke");

		assertEquals("Bruecke", names(query("content://wapedia/live_folders/bookmarks")));
		String history = names(query("content://wapedia/live_folders/history"));
		// Both the start page and the read page are in the history; their order is not checked.
		assertTrue(history.equals("Bruecke|Main Page") || history.equals("Main Page|Bruecke"));
		String wikis = names(query("content://wapedia/live_folders/recentwikis"));
		assertTrue(wikis.contains("Wikipedia (de)") && wikis.contains("Wikipedia (en)"));
	}
}
