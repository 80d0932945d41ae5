/*
 * Sets enableProgressiveDownload in the configuration singleton's main map, downloads a free issue
 * from its newsstand card and records each page broadcast. Each IssuePageDownloadedReceiver call
 * stores one page position. Four calls match the four files left in the issue's PDF directory and
 * the DOWNLOADED state.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import static org.junit.Assert.assertEquals;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProgressiveDownloadRunnableTest {

    @Test
    public void pagesComeOneByOneWhenTheConfigurationTurnsItOn() throws Exception {
        // as "downloadManager": {"enableProgressiveDownload": "@bool/true"} in the app's configuration
        Map<String, Object> downloadManager = new HashMap<>();
        downloadManager.put("enableProgressiveDownload", "@bool/true");
        // The private mMainMap is reached by reflection and changed before NewsstandRun is
        // created.
        Map<String, Object> configuration = ReflectionHelpers.getField(VPConfiguration.getInstance(), "mMainMap");
        configuration.put("downloadManager", downloadManager);

        NewsstandRun run = new NewsstandRun();
        final List<Integer> pages = new ArrayList<>();
        new IssuePageDownloadedReceiver() {
            @Override
            public void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progress) {
                // Only the page position is kept; the other progress values are ignored.
                pages.add(pagePosition);
            }
        }.registerReceiver(VPApplication.getInstance());
        run.tap(run.showIssue(1001L), R.id.download_button);
        run.rest();

        // One broadcast arrives per page, so there are four positions for the four PDF files
        // checked below.
        assertEquals(4, pages.size());
        assertEquals(IssueState.DOWNLOADED, run.catalog.getIssueState(run.appId, run.issue(1001L)));
        assertEquals(4, VPApplication.getInstance().getFileManager().getIssuePdfDir(1001L).list().length);
    }
}
