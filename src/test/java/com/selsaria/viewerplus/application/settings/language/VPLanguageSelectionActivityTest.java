/*
 * Reads the newsstand's saved onPauseTimestamp and opens the language selection screen, which must
 * offer DEFAULT and ITALIAN only. It picks ITALIAN and then checks three things: the newsstand is
 * back on top, the contents language is saved, and the timestamp has grown, taken as the sign that
 * the catalog was reloaded.
 */
package com.selsaria.viewerplus.application.settings.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalog's languages are offered; the chosen one is saved and the newsstand reloads its catalog. */
@RunWith(RobolectricTestRunner.class)
public class VPLanguageSelectionActivityTest {

    @Test
    public void chosenLanguageIsSavedAndCatalogReloaded() throws Exception {
        NewsstandRun run = new NewsstandRun();
        // getPreferences reads the activity's private preference file; the value is 0 when it is
        // absent, so the last check then passes on any positive timestamp.
        long refreshed = run.newsstand.getPreferences(Context.MODE_PRIVATE).getLong("onPauseTimestamp", 0);

        run.newsstand.actionSelectLanguage();
        Activity languages = run.rest();
        assertTrue(languages instanceof VPLanguageSelectionActivity);
        ListView list = (ListView) languages.findViewById(R.id.language_list);
        // the sample issues are all in Italian
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(VPUserPreference.VPLanguage.DEFAULT, list.getAdapter().getItem(0));
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, list.getAdapter().getItem(1));

        // The click is sent with no row view, position 1 and id 1, which picks ITALIAN.
        list.performItemClick(null, 1, 1);
        // rest returns the top activity once the selection screen has closed and the newsstand has
        // reloaded.
        assertTrue(run.rest() instanceof VPBaseNewsstandActivity);
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, VPUserPreference.getContentsLanguage(VPApplication.getInstance()));
        assertTrue(run.newsstand.getPreferences(Context.MODE_PRIVATE).getLong("onPauseTimestamp", 0) > refreshed);
    }
}
