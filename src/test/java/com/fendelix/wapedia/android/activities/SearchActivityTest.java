/*
 * Tests of the search screen, reached either from the main activity's search box or by starting it
 * directly with an intent. Robolectric only records started activities, so every step that starts
 * another screen takes the recorded intent and builds that screen, or feeds its result back, by
 * hand. rows waits until pendingSearch is null and then reads the first text of each row; sorted
 * makes full-text results comparable whatever order they come in.
 */
package com.fendelix.wapedia.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.wapedia.android.Host;
import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.activity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen, started as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	activity main;
	SearchActivity search;

	/**
	 * Clicking the search box only records the start; the recorded intent then builds the search
	 * activity, while main stays the running activity that later intents reach.
	 */
	private SearchActivity open() throws Exception {
		main = Host.start();
		main.findViewById(R.id.searchbox).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
	}

	/**
	 * No main activity is started here, so prepare is called to start WikiServer and set the name
	 * resolution the searches need.
	 */
	private SearchActivity open(Intent intent) throws Exception {
		Host.prepare();
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/** The rows' first texts, once the list no longer shows the loading row. */
	private String rows() {
		// Gives up waiting after 10 s even if a search is still pending; populateItems makes the
		// ListView create its row views so getChildAt can see them.
		Host.waitFor(() -> search.pendingSearch == null, 10000);
		ListView list = (ListView) search.findViewById(R.id.searchactivity_listview);
		shadowOf(list).populateItems();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Message rows are TextViews themselves; result rows hold their title in a child view.
			TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.search_result_list_article_title);
			rows.append(i > 0 ? "|" : "").append(text.getText());
		}
		return rows.toString();
	}

	private void type(String text) {
		search.searchbox.setText(text);
		// 600 ms of idling lets the typed text start its search; rows then waits for that search
		// to end.
		Host.waitFor(() -> false, 600);
	}

	private void tapRow(int position) {
		shadowOf((ListView) search.findViewById(R.id.searchactivity_listview)).performItemClick(position);
	}

	@Test
	public void typingListsTitlesAndATapOpensTheArticle() throws Exception {
		search = open();
		assertEquals("Search Wikipedia (en)", search.searchbox.getHint().toString());
		// An empty box starts with the search help text.
		assertTrue(rows().startsWith(search.getString(R.string.message_searchinfo) + "|"));

		type("ri");
		// A title match is followed by the row that starts a full-text search.
		assertEquals("River|" + search.getString(R.string.search_titles_fulltextbutton), rows());
		tapRow(0);
		assertTrue(search.isFinishing());
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(activity.class.getName(), open.getComponent().getClassName());
		// The article opens on main through Host.controller, as an intent from outside would.
		assertTrue(Host.showPage(main, () -> Host.controller.newIntent(open)));
		assertTrue(Host.html(main.getWebView()).contains("<h1>River</h1>"));
	}

	@Test
	public void theFullTextRowTheSearchButtonAndTheKeyboardSearchTheText() throws Exception {
		search = open();
		type("lake");
		assertEquals("Lake|" + search.getString(R.string.search_titles_fulltextbutton), rows());
		// Row 1 is the full-text row; the message shown at position 0 while that search runs is
		// read through the adapter before rows waits for the results.
		tapRow(1);
		assertEquals(search.getString(R.string.message_searchfulltext), ((TextView) ((ListView) search.findViewById(R.id.searchactivity_listview)).getAdapter().getView(0, null, null)).getText().toString());
		assertEquals("Lake|River", sorted(rows()));

		type("ship");
		search.findViewById(R.id.searchactivity_searchbutton).performClick();
		assertEquals("Harbour|Lighthouse", sorted(rows()));

		type("towns");
		// The keyboard's search action searches the typed text just as the button does.
		search.searchbox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("River", rows());
	}

	private static String sorted(String rows) {
		String[] parts = rows.split("\\|");
		Arrays.sort(parts);
		return String.join("|", parts);
	}

	@Test
	public void anEmptyBoxShowsTheHelpAndNoMatchShowsItsRow() throws Exception {
		search = open();
		type("zzz");
		assertEquals(search.getString(R.string.search_titles_notitles) + "|" + search.getString(R.string.search_titles_fulltextbutton), rows());
		search.findViewById(R.id.searchactivity_searchbutton).performClick();
		// The full-text search for the same text also finds nothing and shows its own row.
		assertEquals(search.getString(R.string.search_nofulltext), rows());
		// Clearing the box brings back the help text together with its three tips.
		type("");
		assertEquals(search.getString(R.string.message_searchinfo) + "|" + search.getString(R.string.message_searchinfo_tip1) + "|"
				+ search.getString(R.string.message_searchinfo_tip2) + "|" + search.getString(R.string.message_searchinfo_tip3), rows());
	}

	@Test
	public void aFailedReplyShowsTheErrorRow() throws Exception {
		// With set_site set to nowiki, both the title search and the full-text search end in their
		// error rows.
		search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("set_site", "nowiki"));
		type("river");
		assertEquals(search.getString(R.string.search_error_titles), rows());
		search.findViewById(R.id.searchactivity_searchbutton).performClick();
		assertEquals(search.getString(R.string.search_error_fulltext), rows());
	}

	@Test
	public void theLogoButtonsPickChangesTheSiteSearched() throws Exception {
		search = open();
		type("br");
		assertEquals("Bridge|" + search.getString(R.string.search_titles_fulltextbutton), rows());

		// The logo button starts the site picker in main mode; its grid is clicked at the de entry
		// and the picker's result is handed back to the search screen by hand.
		search.findViewById(R.id.searchactivity_logo_button).performClick();
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals("main", started.getStringExtra("mode"));
		SearchbarPopup popup = Robolectric.buildActivity(SearchbarPopup.class, started).setup().get();
		GridView grid = (GridView) popup.findViewById(R.id.searchbarpopup_gridview);
		int de = -1;
		// The de entry is found by its sitecode instead of a fixed position; de stays -1 if no
		// entry has that code.
		for (int i = 0; i < popup.wikis.size(); i++) if ("de".equals(popup.wikis.get(i).get("sitecode"))) de = i;
		grid.performItemClick(null, de, 0);
		shadowOf(search).receiveResult(started, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

		assertEquals("Search Wikipedia (de)", search.searchbox.getHint().toString());
		assertEquals("Bruecke|" + search.getString(R.string.search_titles_fulltextbutton), rows());
	}

	@Test
	public void voiceSearchListsThePhrasesAndATapSearchesOne() throws Exception {
		// A recognizer is registered for the speech intent so that it resolves and the voice
		// button shows.
		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "voice.recognizer";
		recognizer.activityInfo.name = "voice.recognizer.Listen";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(recognize, recognizer);

		// open_voice_search makes the screen start recognition at once; the recorded start is then
		// answered with two phrases as if spoken.
		search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("open_voice_search", 1));
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchactivity_voicebutton).getVisibility());
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
		shadowOf(search).receiveResult(started, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("lighthouse", "light house"))));
		assertEquals("lighthouse|light house", rows());

		// Tapping a phrase searches it like typed text.
		tapRow(0);
		assertEquals("Lighthouse|" + search.getString(R.string.search_titles_fulltextbutton), rows());
		search.findViewById(R.id.searchactivity_voicebutton).performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(search).getNextStartedActivity().getAction());
	}
}
