package com.selsaria.viewerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;

import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.host.AppStart;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.widget.drawer.XRDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VPNewsstandActivityTest {

    /** The tray's Guide entry (tray_sections.json, action by reflection) opens the guide page. */
    @Test
    public void trayGuideOpensTheGuidePage() throws IOException {
        AppStart.startServer();
        PhoneHost phone = new PhoneHost();
        Activity promo = phone.launch(60000);
        // the server's promo popup shows over the newsstand at start: the user closes it
        assertTrue(PhoneHost.tapText(promo, "Close"));
        Activity newsstand = phone.runUntilRest(30000);
        assertEquals(VPNewsstandActivity.class, newsstand.getClass());

        // the user opens the tray with the action bar's button and scrolls down to the Guide entry
        shadowOf(newsstand).clickMenuItem(android.R.id.home);
        phone.runUntilRest(30000);
        assertTrue(((DrawerLayout) newsstand.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ((XRDrawer) newsstand.findViewById(R.id.drawer)).getRecyclerView().scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneHost.tapText(newsstand, "Guide"));
        Activity guide = phone.runUntilRest(30000);

        assertEquals(VPWebViewActivity.class, guide.getClass());
        assertEquals("file:///android_asset/guida_android.html",
                shadowOf((WebView) guide.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
