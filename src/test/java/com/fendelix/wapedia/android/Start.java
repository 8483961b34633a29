/*
 * A runnable check: main runs this class through JUnitCore, prints each failure's trace and exits
 * with 0 on success and 1 otherwise. The single test starts the app through Host, prints the title
 * and the page's text lines, and draws the window into a PNG file. Native graphics mode makes the
 * drawn bitmap hold real pixels.
 */
package com.fendelix.wapedia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the stand-in server, prints the first page
 * and writes a screenshot to target/start.png. mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		activity a = Host.start();
		if (a == null) throw new AssertionError("no page was shown");
		System.out.println("Title: " + a.article.getMetaData().getString("showtitle")
				+ " (" + a.article.getMetaData().getString("historysubtitle") + ")");
		// Removes the style block, turns closing p and h1 tags into line breaks, drops every other
		// tag and the __APP_REPLACE__...__ markers, leaving only the visible text.
		String text = Host.html(a.webview).replaceAll("(?s)<style.*?</style>", "").replaceAll("</(p|h1)>", "\n")
				.replaceAll("<[^>]*>", "").replaceAll("__APP_REPLACE__[A-Z_]*?__", "");
		for (String line : text.trim().split("\n")) {
			if (!line.trim().equals("")) System.out.println("  " + line.trim());
		}
		View root = a.getWindow().getDecorView();
		// The decor view's current size sets the bitmap's; ARGB_8888 keeps full colour for the PNG
		// written at quality 100.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
