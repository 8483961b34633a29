package com.fendelix.wapedia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void phone() throws Exception {
        activity a = Host.start();
        System.out.println("loadmode " + a.webview.getLoadMode() + " client " + shadowOf(a.webview).getWebViewClient() + " url " + a.webview.getUrlLoaded() + " article " + a.article);
    }
}
