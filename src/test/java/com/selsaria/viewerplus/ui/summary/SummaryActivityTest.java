package com.selsaria.viewerplus.ui.summary;

import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @Test
    public void summaryListsTheSectionsAndArticles() throws Exception {
        NewsstandRun run = new NewsstandRun();

        run.tap(run.showIssue(1001L), R.id.summary_button);
        String summary = PhoneHost.screenTexts((SummaryActivity) run.rest());
        assertTrue(summary, summary.contains("Ottobre 2025"));
        assertTrue(summary, summary.contains("Viaggi"));
        assertTrue(summary, summary.contains("Autunno nelle Langhe"));
        assertTrue(summary, summary.contains("La zucca in tavola"));

        // the tray's summary action names the issue by an int id
        run.phone.top().finish();
        run.rest();
        run.newsstand.showSummary(1001, run.appId);
        summary = PhoneHost.screenTexts((SummaryActivity) run.rest());
        assertTrue(summary, summary.contains("Autunno nelle Langhe"));
    }
}
