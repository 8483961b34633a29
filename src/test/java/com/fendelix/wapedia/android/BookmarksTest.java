/*
 * Starts the app on a River page and opens the Bookmarks screen, either from the bookmarks button
 * or with a long press on back. The tests drive that screen's lists and context menus, then pass
 * its result back to the main activity to check which page is shown. open stores the launch intent
 * in started, and returnTo needs it, so returnTo must follow the open of the same screen.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks and history, from the bookmarks button and a long press on back. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	activity a;
	Intent started;

	@Before
	public void start() throws Exception {
		a = Host.start();
		assertNotNull("the first page shows", a);
		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/River"));
	}

	private Bookmarks open(Runnable opener) {
		opener.run();
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(Bookmarks.class.getName(), started.getComponent().getClassName());
		// Builds the Bookmarks screen from the intent the app actually sent, so it sees the app's
		// own extras.
		return Robolectric.buildActivity(Bookmarks.class, started).setup().get();
	}

	/** Hands the result of the bookmarks screen back to the app, as the system does. */
	private boolean returnTo(Bookmarks b) {
		assertTrue(b.isFinishing());
		// Passes on the screen's result code with no data intent, and returns whether a page then
		// showed.
		return Host.showPage(a, () -> shadowOf(a).receiveResult(started, shadowOf(b).getResultCode(), null));
	}

	private ListView list(Bookmarks b, int id) {
		ListView list = (ListView) b.findViewById(id);
		// populateItems lays out the rows, so getChildAt and long clicks have views to act on.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void addOpenAndDeleteABookmark() throws Exception {
		Bookmarks b = open(() -> a.findViewById(R.id.bookmarksbutton).performClick());
		ListView bookmarks = list(b, R.id.bookmarks);
		// The list starts with a single row that adds the current page; clicking it bookmarks
		// River, which makes two rows.
		assertEquals("only the add row", 1, bookmarks.getCount());
		shadowOf(bookmarks).performItemClick(0);
		assertEquals(2, list(b, R.id.bookmarks).getCount());
		b.finish();

		assertTrue(Host.tapLink(a, ReadingTest.SERVER + "/en/Lake"));
		b = open(() -> a.findViewById(R.id.bookmarksbutton).performClick());
		bookmarks = list(b, R.id.bookmarks);
		shadowOf(bookmarks).performItemClick(position(bookmarks, "River"));
		assertTrue(returnTo(b));
		assertTrue(Host.html(a.webview).contains("<h1>River</h1>"));

		b = open(() -> a.findViewById(R.id.bookmarksbutton).performClick());
		bookmarks = list(b, R.id.bookmarks);
		bookmarks.getChildAt(position(bookmarks, "River")).performLongClick();
		Host.choose(a.getString(R.string.bookmarks_del));
		assertEquals(1, list(b, R.id.bookmarks).getCount());
	}

	private int position(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// Rows are cursors whose column 1 is expected to hold the title.
			if (row != null && title.equals(((android.database.Cursor) row).getString(1))) return i;
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void theHistoryOpensDeletesBookmarksAndClears() throws Exception {
		Bookmarks b = open(() -> a.findViewById(R.id.button_back).performLongClick());
		// A long press on back opens the screen on its second tab, the history.
		assertEquals(1, b.getTabHost().getCurrentTab());
		ListView history = list(b, R.id.history);
		// The history holds the start page and River.
		assertEquals(2, history.getCount());

		history.getChildAt(position(history, "River")).performLongClick();
		Host.choose(a.getString(R.string.bookmarks_add));
		assertEquals("the add row and the bookmark", 2, list(b, R.id.bookmarks).getCount());
		history.getChildAt(position(history, "River")).performLongClick();
		Host.choose(a.getString(R.string.bookmarks_del));
		assertEquals(1, list(b, R.id.bookmarks).getCount());

		shadowOf(history).performItemClick(position(history, "Main Page"));
		assertTrue(returnTo(b));
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));

		b = open(() -> a.findViewById(R.id.button_back).performLongClick());
		history = list(b, R.id.history);
		history.getChildAt(position(history, "River")).performLongClick();
		Host.choose(a.getString(R.string.history_del));
		assertEquals(1, list(b, R.id.history).getCount());
		// Clearing the history shows a toast and empties the list.
		shadowOf(b).clickMenuItem(Bookmarks.MENU_CLEARHISTORY);
		assertEquals(a.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(b, R.id.history).getCount());
	}
}
