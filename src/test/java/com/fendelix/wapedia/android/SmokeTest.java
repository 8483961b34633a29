package com.fendelix.wapedia.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void phone() throws Exception {
        activity a = Host.start();
        assertNotNull(a);
        System.out.println("HTML: " + Host.html(a.webview));
        assertEquals(1, a.wapediaconfig.getDeviceType());
    }
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tablet() throws Exception {
        activity a = Host.start();
        assertNotNull(a);
        assertEquals(2, a.wapediaconfig.getDeviceType());
    }
}
