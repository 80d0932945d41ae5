package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.selsaria.viewerplus.VPNewsstandActivity;
import com.selsaria.viewerplus.ZEDSplashScreenActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.host.AppStart;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VPSplashScreenActivityTest {

    /** The launcher's splash fetches the server's catalog and ends on the newsstand listing it. */
    @Test
    public void splashEndsOnNewsstandWithServerIssues() throws IOException {
        AppStart.startServer();
        PhoneHost phone = new PhoneHost();
        launchPastSplash(phone);

        List<Activity> screens = phone.getScreens();
        assertEquals(ZEDSplashScreenActivity.class, screens.get(0).getClass());
        assertTrue(screens.get(0).isDestroyed());
        Activity newsstand = screens.get(1);
        assertEquals(VPNewsstandActivity.class, newsstand.getClass());
        String texts = PhoneHost.screenTexts(newsstand);
        assertTrue(texts, texts.contains("Settimana 45") && texts.contains("Novembre 2025"));
    }

    /**
     * Launches the app and lets it run until the splash has closed: a slow machine may rest
     * between two loading messages while the splash still waits for its tasks.
     */
    private static VPSplashScreenActivity launchPastSplash(PhoneHost phone) {
        phone.launch(60000);
        VPSplashScreenActivity splash = (VPSplashScreenActivity) phone.getScreens().get(0);
        for (int i = 0; i < 10 && !splash.isDestroyed(); i++) {
            phone.runUntilRest(60000);
        }
        return splash;
    }

    /** Once the splash has closed, its loading messages no longer change. */
    @Test
    public void loadingMessagesStopWhenSplashCloses() throws IOException {
        AppStart.startServer();
        PhoneHost phone = new PhoneHost();
        VPSplashScreenActivity splash = launchPastSplash(phone);
        assertTrue(splash.isDestroyed());
        String shown = splash.loadingTv.getText().toString();
        phone.runUntilRest(10000);
        assertEquals(shown, splash.loadingTv.getText().toString());
    }

    /**
     * The installed version (24) is at or below the purge limit: the upgrade from an old version
     * purges the app's files once, and a later start keeps them.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void purgeForOldVersionRunsOnce() throws IOException {
        AppStart.startServer();
        new PhoneHost(); // the phone, on Wi-Fi
        Map<String, Object> configuration = ReflectionHelpers.getField(VPConfiguration.getInstance(), "mMainMap");
        Map<String, Object> fileManager = (Map<String, Object>) configuration.get("filemanager");
        fileManager.put("enablePurgeAppDataTask", "@bool/true");
        fileManager.put("appVersionCodeLimitToPurge", "@int/24");
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("updateTask.data", Context.MODE_PRIVATE).edit().putInt("lastVersionCode", 20).commit();
            File old = new File(app.getFilesDir(), "old.txt");
            assertTrue(old.createNewFile());
            Robolectric.buildActivity(ZEDSplashScreenActivity.class).create();
            assertFalse(old.exists());

            File kept = new File(app.getFilesDir(), "kept.txt");
            assertTrue(kept.createNewFile());
            Robolectric.buildActivity(ZEDSplashScreenActivity.class).create();
            assertTrue(kept.exists());
        } finally {
            fileManager.put("enablePurgeAppDataTask", "@bool/false");
        }
    }
}
