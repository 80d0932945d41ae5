/*
 * Runs on a plain Application, so no app start-up takes place. It checks the order in which
 * getContentsLanguage picks a language: a saved choice first, then the device default locale when
 * it maps to a listed language, and otherwise DEFAULT.
 */
package com.selsaria.viewerplus.application.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selsaria.viewerplus.application.settings.VPUserPreference.VPLanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The contents language is saved and read back, with the device language as fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VPUserPreferenceTest {

    @Test
    public void savedLanguageWinsOverDeviceLanguageWhichWinsOverDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // Locale.setDefault changes the JVM-wide default that getContentsLanguage falls back on.
        // France maps to FRENCH, while Japan maps to DEFAULT.
        Locale.setDefault(Locale.FRANCE);
        assertEquals(VPLanguage.FRENCH, VPUserPreference.getContentsLanguage(context));
        Locale.setDefault(Locale.JAPAN);
        assertEquals(VPLanguage.DEFAULT, VPUserPreference.getContentsLanguage(context));

        // The save comes last, because once a choice is saved it wins over any device locale.
        VPUserPreference.saveContentsLanguage(context, VPLanguage.GERMAN);
        assertEquals(VPLanguage.GERMAN, VPUserPreference.getContentsLanguage(context));
    }
}
