/*
 * Exercises the three cleanups and getPath of UrlCleanup, the page building and escaping of
 * HtmlDesigner, and the per-server tally of NetworkTest against the local wiki server. Each
 * assertion spells out the exact expected string, so the examples show which parameters each
 * cleanup removes.
 */
package com.fendelix.wapedia.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.fendelix.wapedia.android.tools.NetworkTest;
import com.fendelix.wapedia.android.tools.UrlCleanup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wikiserver.WikiServer;

/** The public helpers that nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void urlCleanupsDropTheAppsParameters() {
		// cleanupUrlRest removes applang, aapp_res, anchorjump, aapp_prefs and ads, including the
		// parameter joined by "&amp;", and keeps x.
		UrlCleanup rest = new UrlCleanup("/en/River?applang=en,de&amp;aapp_res=480x800&anchorjump=1.5&aapp_prefs=images:large,pagelength:5&ads=abc&x=1");
		rest.cleanupUrlRest();
		assertEquals("/en/River?x=1", rest.getUrl());

		// For the cache, the prefix, appver, sid, hostname and the #fragment are removed, while
		// theme stays.
		UrlCleanup cache = new UrlCleanup("http://androidapp.wapedia.mobi/en/River?appver=166.release,166.release,35&sid=an.123&hostname=androidapp.wapedia.mobi&theme=black#Sec");
		cache.cleanupPrefix("http://androidapp.wapedia.mobi");
		cache.cleanupUrlForCache();
		assertEquals("/en/River?theme=black", cache.getUrl());

		UrlCleanup all = new UrlCleanup("/en/Lake?sid=an.1&aapp_res=320x480&ads=x");
		// xcleanupUrlAll removes sid, aapp_res and ads, and when no parameter is left the "?" goes
		// too.
		all.xcleanupUrlAll();
		assertEquals("/en/Lake", all.getUrl());

		// getPath drops the scheme and host but keeps the query, and a bare host gives an empty
		// string.
		assertEquals("/en/River?x=1", new UrlCleanup("http://androidapp.wapedia.mobi/en/River?x=1").getPath());
		assertEquals("", new UrlCleanup("http://host").getPath());
	}

	@Test
	public void htmlDesignerBuildsAPageOfBars() {
		Application app = RuntimeEnvironment.getApplication();
		WapediaConfig config = new WapediaConfig(app, (WindowManager) app.getSystemService(Context.WINDOW_SERVICE), app.getResources());
		HtmlDesigner designer = new HtmlDesigner(config);
		designer.setCss("/css/x.css");
		designer.setTheme("black");
		designer.addHtmlHeader();
		designer.addTopSpacer();
		designer.addHeadline("Links");
		// Title and subtext are HTML-escaped, so "&" becomes "&amp;" and "<b>" becomes
		// "&lt;b&gt;".
		designer.addBar("River & Lake", "/en/River", "sub <b>", null);
		// A javascript: link is written without its scheme, as href='go()'.
		designer.addBar("Run it", "javascript:go()", null, null);
		designer.addHtmlFooter();
		String page = designer.getOutput();
		assertTrue(page.startsWith("<html><head><link rel='stylesheet' type='text/css' href='/css/x.css'/>"));
		assertTrue(page.contains("<meta name=\"viewport\" content=\"width=" + config.getResX() + "\">"));
		assertTrue(page.contains("<div style='height:" + config.getSpacingTop() + "px'>&nbsp;</div>"));
		assertTrue(page.contains("<div class=\"touch_listheader\"><span class=\"touch_bar_text\">Links</span></div>"));
		assertTrue(page.contains("<a href='/en/River'>"));
		assertTrue(page.contains("River &amp; Lake<br/><span class='touch_bar_subtext'>sub &lt;b&gt;</span>"));
		assertTrue(page.contains("<a href='go()'>"));
		// The theme chooses the bar image, here androidbar_black.png.
		assertTrue(page.contains("/pics/androidbar_black.png"));
		assertTrue(page.endsWith("</body></html>"));
		// clear empties the collected output.
		designer.clear();
		assertEquals("", designer.getOutput());
	}

	@Test
	public void networkTestTriesTheServersTestPage() throws Exception {
		WikiServer.start();
		NetworkTest test = new NetworkTest();
		// By address: the JDK reads stubs/hosts through a channel that an interrupt closes, the
		// app's cache thread is interrupted to wake it, and a failed lookup is kept for ten seconds.
		if (test.tryUrl("http://127.0.0.1/nowiki/index.php")) test.testSucceeded("mobi");
		else test.testFailed("mobi");
		if (test.tryUrl("http://127.0.0.1/nowiki/missing.php")) test.testSucceeded("missing");
		else test.testFailed("missing");
		// The overview lists each server as name:1 for success or name:0 for failure, in the order
		// tested: index.php answered and missing.php did not.
		assertEquals("mobi:1,missing:0", test.getOverview());
	}
}
