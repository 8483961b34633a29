/*
 * End-to-end reading tests: @Before starts the main activity through Host and checks that its
 * first page showed, and each test then taps links, presses keys or picks menu items before
 * checking html, dialogs, recorded intents and stored state. Links reach the app through the
 * WebView client's shouldOverrideUrlLoading, as a WebView hands them over; Host.showPage waits for
 * the page and then calls onPageFinished. SERVER is one of the hosts Host.prepare resolves to the
 * loopback address, so article paths on it are served by WikiServer.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading articles end to end against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	static final String SERVER = "http://androidapp.wapedia.mobi";
	activity a;

	@Before
	public void start() throws Exception {
		a = Host.start();
		assertNotNull("the first page shows", a);
	}

	@Test
	public void startShowsTheDefaultSitesMainPageOnAPhone() throws Exception {
		assertEquals(WapediaConfig.DEVICETYPE_MOBILE, a.wapediaconfig.getDeviceType());
		assertNotNull(a.findViewById(R.id.bottombar).findViewById(R.id.button_more));
		String html = Host.html(a.webview);
		assertTrue(html.contains("<h1>Main Page</h1>"));
		assertTrue("css inlined", html.contains("<style type='text/css'>") && html.contains("font-size: 17px"));
		assertTrue("image placeholder", html.contains("id=\"replace_image_0\""));
		// Images arrive after the page: the activity loads a javascript: url that sets the
		// placeholder's src, so the test polls the last loaded url for it.
		assertTrue("image placed", Host.waitFor(() -> String.valueOf(shadowOf(a.webview).getLastLoadedUrl())
				.startsWith("javascript:document.getElementById('replace_image_0').src='http://127.0.0.1:"), 5000));
		// The regex keeps what lies between src=' and ';, the image url, which is then fetched
		// over HTTP; 0x89 is the first byte of the PNG signature.
		String imageUrl = shadowOf(a.webview).getLastLoadedUrl().replaceAll(".*src='([^']*)';", "$1");
		java.net.URLConnection image = new java.net.URL(imageUrl).openConnection();
		assertEquals("image/png", image.getContentType());
		assertEquals(0x89, image.getInputStream().read());
		assertFalse(html.contains("__APP_REPLACE__"));
		assertEquals("Wikipedia (en)", a.searchbox.getText().toString());
		assertTrue(a.naviButtons.isButtonEnabled(NavigationButtons.BUTTON_SHARE));
		assertTrue(a.naviButtons.isButtonEnabled(NavigationButtons.BUTTON_CONNECTIONS));
		assertEquals("Main Page", a.db.getHistory().get(0).getAsString("title"));
		// The main page is stored as the site root path, not as an article path.
		assertEquals("/en/", PreferenceManager.getDefaultSharedPreferences(a).getString("last_url", null));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void startsOnATablet() throws Exception {
		assertEquals(WapediaConfig.DEVICETYPE_TABLET, a.wapediaconfig.getDeviceType());
		assertNotNull(a.findViewById(R.id.searchbar_navibuttons).findViewById(R.id.button_more));
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));
	}

	@Test
	public void anInternalLinkLoadsTheArticleAndTheNextStartReopensIt() throws Exception {
		assertTrue(Host.tapLink(a, SERVER + "/en/River"));
		assertTrue(Host.html(a.webview).contains("<h1>River</h1>"));
		assertEquals("/en/River", a.last_url);

		// A second Host.start builds a fresh activity, which reopens the stored last page, River.
		activity next = Host.start();
		assertTrue(Host.html(next.webview).contains("<h1>River</h1>"));
	}

	@Test
	public void anExternalLinkOpensAViewIntent() {
		// A link to a host outside the app is handed to the system as a view intent with the same
		// url.
		shadowOf(a.webview).getWebViewClient().shouldOverrideUrlLoading(a.webview, "http://www.example.org/bridges");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org/bridges", view.getDataString());
	}

	@Test
	public void backReturnsToThePreviousArticleThenWarnsThenQuits() throws Exception {
		assertTrue(Host.tapLink(a, SERVER + "/en/River"));
		assertTrue(Host.showPage(a, () -> Host.press(a, KeyEvent.KEYCODE_BACK)));
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));

		// On the first page, back does not quit at once: it shows the exit toast, and only a
		// second press finishes the activity.
		Host.press(a, KeyEvent.KEYCODE_BACK);
		assertEquals(a.getString(R.string.exit_notification), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		Host.press(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aMissingPageShowsTheServersMessageAndCanBeReported() {
		// No page arrives for a missing article, so the test waits for the error dialog instead of
		// using showPage.
		shadowOf(a.webview).getWebViewClient().shouldOverrideUrlLoading(a.webview, SERVER + "/en/Nowhere");
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("The page Nowhere does not exist."));

		// The neutral button starts a send chooser whose text carries the server's message and the
		// failing url.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.waitFor(() -> false, 50);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("error message: The page Nowhere does not exist."));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("URL: " + SERVER + "/en/Nowhere"));
	}

	@Test
	public void aStylesheetThatFailsShowsAnError() {
		// The Gallery page needs a stylesheet that fails to load, which ends in the connection
		// error dialog.
		shadowOf(a.webview).getWebViewClient().shouldOverrideUrlLoading(a.webview, SERVER + "/en/Gallery");
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(a.getString(R.string.error_connection)));
	}

	@Test
	public void reloadFetchesThePageAgainPastTheCache() throws Exception {
		assertTrue(Host.tapLink(a, SERVER + "/en/River"));
		assertTrue(Host.showPage(a, () -> Host.press(a, KeyEvent.KEYCODE_BACK)));
		// Going back shows the page from the cache, whose item has status code 0; Reload below
		// fetches it from the server, which gives 200.
		assertEquals("from the cache", 0, a.webview.getResourceItem().getHttpStatusCode());

		assertTrue(Host.showPage(a, () -> Host.chooseMenuItem(a, R.id.button_more, "Reload")));
		assertTrue(Host.html(a.webview).contains("<h1>Main Page</h1>"));
		assertEquals("from the server", 200, a.webview.getResourceItem().getHttpStatusCode());
	}
}
