/*
 * Robolectric tests for SearchbarPopup as the wiki picker opened from the main activity's logo
 * button, and as the configuration activity of the two search widgets, plus the SearchActivity
 * intents that clicks on those widgets start. The picker tests build the popup from the intent the
 * main activity started, choose an entry with pick, and hand the popup's result back to the main
 * activity. The widget tests use addWidget to bind a widget and run its configuration. They then
 * use click to press one view of the rendered widget and check the intent it starts.
 */
package com.fendelix.wapedia.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fendelix.wapedia.android.Host;
import com.fendelix.wapedia.android.R;
import com.fendelix.wapedia.android.SearchwidgetProvider;
import com.fendelix.wapedia.android.activity;
import com.fendelix.wapedia.android.widgets.SearchwidgetProviderNormal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wiki picker, from the logo button and as the widgets' configuration. */
@RunWith(RobolectricTestRunner.class)
public class SearchbarPopupTest {
	/**
	 * Base of the article link the first test taps, so that "de" becomes the most recent wiki.
	 */
	static final String SERVER = "http://androidapp.wapedia.mobi";

	/**
	 * Scans popup.wikis in order and compares each entry's "sitecode" value, with sitecode as the
	 * receiver so entries without one are simply skipped. Throwing AssertionError makes a missing
	 * wiki fail the test by name instead of clicking position -1.
	 */
	private static int position(SearchbarPopup popup, String sitecode) {
		for (int i = 0; i < popup.wikis.size(); i++) {
			if (sitecode.equals(popup.wikis.get(i).get("sitecode"))) return i;
		}
		throw new AssertionError("no wiki " + sitecode);
	}

	/**
	 * A click with a null view and id 0 still reaches the grid's item click listener at that
	 * position, as a tap would.
	 */
	private static void pick(SearchbarPopup popup, String sitecode) {
		((GridView) popup.findViewById(R.id.searchbarpopup_gridview)).performItemClick(null, position(popup, sitecode), 0);
	}

	@Test
	public void thePickerShowsRecentAndFixedWikisWithFaviconsAndAPickLoadsTheSite() throws Exception {
		activity main = Host.start();
		assertTrue(Host.tapLink(main, SERVER + "/de/Bruecke"));
		main.findViewById(R.id.logo_button).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		SearchbarPopup popup = Robolectric.buildActivity(SearchbarPopup.class, started).setup().get();

		// Expected order: "en" first, the recently visited "de" second, later fixed wikis such as
		// "fr" after it, and the "more" entry last.
		assertEquals("en", popup.wikis.get(0).get("sitecode"));
		assertEquals("the recent wiki before the fixed ones", "de", popup.wikis.get(1).get("sitecode"));
		assertEquals("Wikipedia (de)", popup.wikis.get(1).get("subtitle"));
		assertTrue(position(popup, "fr") > 1);
		assertEquals("more", popup.wikis.get(popup.wikis.size() - 1).get("type"));
		// Favicons arrive asynchronously, so this polls for up to 10000 ms until both the "en" and
		// "de" icons are stored in the adapter.
		assertTrue(Host.waitFor(() -> popup.imageAdapter.images != null
				&& popup.imageAdapter.images.containsKey("en") && popup.imageAdapter.images.containsKey("de"), 10000));

		pick(popup, "de");
		assertTrue(popup.isFinishing());
		// Robolectric does not route results between activities, so the popup's result code and
		// intent are delivered to main by hand, as onActivityResult would deliver them.
		assertTrue(Host.showPage(main, () -> shadowOf(main).receiveResult(started, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent())));
		assertTrue(Host.html(main.getWebView()).contains("Willkommen"));

		main.findViewById(R.id.logo_button).performClick();
		SearchbarPopup more = Robolectric.buildActivity(SearchbarPopup.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The "more" entry uses sitecode "_more". Instead of returning a result, it starts another
		// activity whose intent is handed to main as a new intent, and main then shows
		// Special:AllWikis.
		pick(more, "_more");
		Intent moreIntent = shadowOf(more).getNextStartedActivity();
		assertTrue(Host.showPage(main, () -> Host.controller.newIntent(moreIntent)));
		assertTrue(Host.html(main.getWebView()).contains("<h1>Special:AllWikis</h1>"));
	}

	@Test
	public void startedWithoutAModeThePickerShowsTheWikis() throws Exception {
		Host.prepare();
		SearchbarPopup popup = Robolectric.buildActivity(SearchbarPopup.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchbarPopup.class)).setup().get();
		// Without the widget-configure action, the popup shows the menu_wikis title rather than
		// widget_name.
		assertEquals(popup.getString(R.string.menu_wikis), ((TextView) popup.findViewById(R.id.searchbarpopup_title)).getText().toString());
		assertEquals("en", popup.wikis.get(0).get("sitecode"));
	}

	/** Adds a widget as a launcher does and runs its configuration; returns the widget id. */
	private static int addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, String sitecode) throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget only allocates the id; the provider info bound below lets AppWidgetManager
		// report this provider and layout for that id.
		int id = shadowOf(manager).createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.initialLayout = layout;
		shadowOf(manager).addBoundWidget(id, info);

		// The same configure intent a launcher sends, carrying the widget id.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app, SearchbarPopup.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		SearchbarPopup popup = Robolectric.buildActivity(SearchbarPopup.class, configure).setup().get();
		assertEquals(app.getString(R.string.widget_name), ((TextView) popup.findViewById(R.id.searchbarpopup_title)).getText().toString());
		pick(popup, sitecode);
		// Android adds the widget only if configuration returns RESULT_OK with the same widget id,
		// so both are checked here.
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		assertEquals(id, shadowOf(popup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	private static Intent click(int widgetId, int viewId) {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow manager inflates the widget's RemoteViews into real views, so performClick
		// fires the pending intent set on that view.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(widgetId, started.getIntExtra("widgetid", -1));
		return started;
	}

	@Test
	public void theMiniWidgetShowsItsConfiguredSiteAndSearchesIt() throws Exception {
		int id = addWidget(SearchwidgetProvider.class, R.layout.searchwidget_mini, "de");
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		// The mini layout splits the label: "Wikipedia " with a trailing space, and the sitecode
		// in its own view.
		assertEquals("Wikipedia ", ((TextView) view.findViewById(R.id.searchwidget_text)).getText().toString());
		assertEquals("de", ((TextView) view.findViewById(R.id.searchwidget_langtext)).getText().toString());

		Intent started = click(id, R.id.searchwidget_clickarea);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		assertEquals("Search Wikipedia (de)", search.searchbox.getHint().toString());
		search.searchbox.setText("br");
		// Typing starts an asynchronous search; the test waits until none is pending and exactly
		// two results are listed.
		assertTrue(Host.waitFor(() -> search.pendingSearch == null && search.resultAdapter.getCount() == 2, 10000));
		assertEquals("Bruecke", ((TextView) search.resultAdapter.getView(0, null, null)
				.findViewById(R.id.search_result_list_article_title)).getText().toString());
	}

	@Test
	public void theNormalWidgetsTextLogoAndVoiceOpenTheSearch() throws Exception {
		int id = addWidget(SearchwidgetProviderNormal.class, R.layout.searchwidget_normal, "de");
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		assertEquals("Wikipedia (de)", ((TextView) view.findViewById(R.id.searchwidget_text)).getText().toString());
		// No speech recognizer exists in the test environment, so the widget hides its voice
		// button.
		assertEquals("no recognizer here", View.GONE, view.findViewById(R.id.searchwidget_voicebutton).getVisibility());

		// Default 0 means an absent extra reads as 0. The text view opens the plain search, while
		// the logo and voice views set open_popup and open_voice_search to 1.
		assertEquals(0, click(id, R.id.searchwidget_text).getIntExtra("open_popup", 0));
		assertEquals(1, click(id, R.id.searchwidget_logo).getIntExtra("open_popup", 0));
		assertEquals(1, click(id, R.id.searchwidget_voicebutton).getIntExtra("open_voice_search", 0));
	}
}
