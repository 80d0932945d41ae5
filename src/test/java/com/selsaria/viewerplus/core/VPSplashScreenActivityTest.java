package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.VPNewsstandActivity;
import com.selsaria.viewerplus.ZEDSplashScreenActivity;
import com.selsaria.viewerplus.host.AppStart;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPSplashScreenActivityTest {

    /** The launcher's splash fetches the server's catalog and ends on the newsstand listing it. */
    @Test
    public void splashEndsOnNewsstandWithServerIssues() throws IOException {
        AppStart.startServer();
        PhoneHost phone = new PhoneHost();
        phone.launch(60000);

        List<Activity> screens = phone.getScreens();
        assertEquals(ZEDSplashScreenActivity.class, screens.get(0).getClass());
        assertTrue(screens.get(0).isDestroyed());
        Activity newsstand = screens.get(1);
        assertEquals(VPNewsstandActivity.class, newsstand.getClass());
        String texts = PhoneHost.screenTexts(newsstand);
        assertTrue(texts, texts.contains("Settimana 45") && texts.contains("Novembre 2025"));
    }
}
