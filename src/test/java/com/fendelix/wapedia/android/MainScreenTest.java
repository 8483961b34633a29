/*
 * Tests of the main screen's bars, buttons and menus, each on an activity that @Before starts
 * through Host and that already shows its first page. Buttons are clicked and menu items picked by
 * title through Host, then the test reads view state, recorded intents or the html the WebView
 * last got. Host.waitFor with a condition that never holds serves as a plain idle of the main
 * looper for a fixed time, so that delayed posts such as bar changes or long-press timers run
 * before the assertions.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's bars, buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	activity a;

	@Before
	public void start() throws Exception {
		// Host.start returns null when no page arrives within its wait, so a failed start shows up
		// here rather than as a later null pointer.
		a = Host.start();
		assertNotNull("the first page shows", a);
	}

	@Test
	public void theMenuKeyShowsAndHidesTheBarsAndItsLongPressOpensTheConnections() {
		// A short press, down and up together, toggles the bottom bar; 300 ms of idling lets the
		// change complete before it is checked.
		Host.press(a, KeyEvent.KEYCODE_MENU);
		Host.waitFor(() -> false, 300);
		assertTrue(a.bottomBar.isVisible());
		Host.press(a, KeyEvent.KEYCODE_MENU);
		Host.waitFor(() -> false, 300);
		assertFalse(a.bottomBar.isVisible());

		// Only a down event, then 600 ms of idling with no up: this counts as a long press and
		// switches viewmode to the connections list.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(activity.VIEWMODE_CONNECTIONS, a.viewmode);
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_wrapper).getVisibility());
	}

	@Test
	public void theConnectionsListTheArticlesLinksAndATapLoadsOne() {
		a.findViewById(R.id.button_connections).performClick();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_wrapper).getVisibility());
		assertEquals("Links", list.getExpandableListAdapter().getGroup(0));
		// Child 1 of group 0 is River; getFlatListPosition turns that packed group-and-child
		// position into the list row performItemClick needs.
		assertEquals("River", list.getExpandableListAdapter().getChild(0, 1));

		assertTrue(Host.showPage(a, () -> list.performItemClick(null,
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1)));
		assertTrue(Host.html(a.webview).contains("<h1>River</h1>"));
		assertEquals(activity.VIEWMODE_BROWSER, a.viewmode);
	}

	@Test
	public void shareSendsTheTitleAndTheLandingPage() {
		a.findViewById(R.id.button_share).performClick();
		// Share starts a chooser; the real send intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Wapedia: Main Page", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://wiki-mirror.example/en/Main_Page", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theGotoMenuOpensTheLanguagesTheWikisAndTheHelp() {
		// Each goto item loads a special page; showPage waits for the new html before the next
		// item is chosen, so each check reads the page its own item gave.
		assertTrue(Host.showPage(a, () -> Host.chooseMenuItem(a, R.id.button_goto, "Languages")));
		assertTrue(Host.html(a.webview).contains("<h1>Special:AllLanguages</h1>"));
		assertTrue(Host.html(a.webview).contains("<a href=\"/de/\">Wikipedia (de)</a>"));
		assertTrue(Host.showPage(a, () -> Host.chooseMenuItem(a, R.id.button_goto, "Other wikis")));
		assertTrue(Host.html(a.webview).contains("<h1>Special:AllWikis</h1>"));
		assertTrue(Host.showPage(a, () -> Host.chooseMenuItem(a, R.id.button_goto, "Help")));
		assertTrue(Host.html(a.webview).contains("<h1>Special:HelpAndroid</h1>"));
	}

	@Test
	public void quitEndsTheApp() {
		Host.chooseMenuItem(a, R.id.button_more, "Quit");
		assertTrue(a.isFinishing());
	}

	@Test
	public void preferencesAreStoredAndTheBlackThemeAppliesOnReturn() {
		Host.chooseMenuItem(a, R.id.button_more, "Preferences");
		Intent started = shadowOf(a).getNextStartedActivity();
		// Robolectric only records the start, so the recorded intent is used to build the
		// preferences activity by hand.
		WapediaPreferences prefs = Robolectric.buildActivity(WapediaPreferences.class, started).setup().get();
		((ListPreference) prefs.findPreference(WapediaPreferences.KEY_THEME)).setValue("black");
		CheckBoxPreference always = (CheckBoxPreference) prefs.findPreference(WapediaPreferences.KEY_ALWAYS_SHOW_SEARCHBAR);
		always.setChecked(true);
		assertEquals(a.getString(R.string.prefs_alwaysshowsearchbar_true), always.getSummary());
		assertEquals("black", PreferenceManager.getDefaultSharedPreferences(a).getString("theme", null));
		assertEquals(WapediaPreferences.RESULT_OK, shadowOf(prefs).getResultCode());

		// The preferences' result is handed back to the main activity, which reloads the page with
		// the black theme; showPage waits for that reload.
		assertTrue(Host.showPage(a, () -> shadowOf(a).receiveResult(started, shadowOf(prefs).getResultCode(), null)));
		assertTrue(Host.html(a.webview).contains("background: #000000"));
		assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.listview).getBackground()).getColor());
	}
}
