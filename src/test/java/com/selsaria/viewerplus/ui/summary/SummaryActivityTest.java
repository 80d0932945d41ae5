/*
 * Opens the summary of issue 1001 in two ways: from the summary button on the issue's card, and,
 * after that screen is finished, from the newsstand's showSummary with an int id. Each time, the
 * screen texts must list the magazine, the issue, a section and an article in that order, and the
 * recycler must hold three items.
 */
package com.selsaria.viewerplus.ui.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @Test
    public void summaryListsTheSectionsAndArticles() throws Exception {
        NewsstandRun run = new NewsstandRun();
        // the issue's card fetches its descriptor when shown
        MainIssueView card = run.showIssue(1001L);
        run.rest();

        run.tap(card, R.id.summary_button);
        assertSummaryOfIssue1001((SummaryActivity) run.rest());

        // the tray's summary action names the issue by an int id
        run.phone.top().finish();
        run.rest();
        // Passing 1001 as an int must reach the same summary as the card built for 1001L.
        run.newsstand.showSummary(1001, run.appId);
        assertSummaryOfIssue1001((SummaryActivity) run.rest());
    }

    private void assertSummaryOfIssue1001(SummaryActivity summary) {
        String texts = PhoneHost.screenTexts(summary);
        // All screen texts joined by newlines form the assertion message, so a failure prints what
        // was shown.
        assertTrue(texts, texts.contains("Zed Magazine\nOttobre 2025\nViaggi\nAutunno nelle Langhe"));
        // the header and the two articles
        assertEquals(3, ((RecyclerView) summary.findViewById(R.id.summary_recycler_view)).getAdapter().getItemCount());
    }
}
