/*
 * Turns on progressive download by writing into the configuration singleton's private main map,
 * then requests two issues through IssueDownloadService and records the result broadcast for each.
 * Both issues are shown and flagged readable first. Both service intents are handled before the
 * queued work is left to run. The order of the recorded results shows which download finished
 * first.
 */
package com.selsaria.viewerplus.core.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadRefereePriorityTest {

    /**
     * With progressive downloads, the pages of a newly asked issue go before those of the issue
     * running, which is stopped and waits; it resumes afterwards.
     */
    @Test
    public void newerPagesDownloadGoesFirst() throws Exception {
        Map<String, Object> downloadManager = new HashMap<>();
        downloadManager.put("enableProgressiveDownload", "@bool/true");
        // The setting goes into the singleton before NewsstandRun and the service are created.
        Map<String, Object> configuration = ReflectionHelpers.getField(VPConfiguration.getInstance(), "mMainMap");
        configuration.put("downloadManager", downloadManager);
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        final List<String> results = new ArrayList<>();
        new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean preview) {
                results.add(issueId + " " + result);
            }
        }.registerReceiver(app);
        // both issues have pages left to download (the descriptor came with their cards)
        run.showIssue(1001L);
        run.showIssue(1002L);
        run.rest();
        run.catalog.getLocalIssueProperties(1001L).setReadable(true).commit();
        run.catalog.getLocalIssueProperties(1002L).setReadable(true).commit();

        IssueDownloadService service = Robolectric.buildService(IssueDownloadService.class).create().get();
        IssueDownloadService.downloadIssue(app, run.appId, run.issue(1001L));
        IssueDownloadService.downloadIssue(app, run.appId, run.issue(1002L));
        // Each call handles one started-service intent in start order, 1001 first, so issue 1002
        // is requested while 1001's task is already with the referee.
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        // Neither download has finished yet, so both issues are still in the referee's queue.
        assertTrue(IssueDownloadReferee.getInstance().isInQueue(1001L));
        assertTrue(IssueDownloadReferee.getInstance().isInQueue(1002L));
        run.rest();

        // 1002's paid pages are refused, its download ends first; then 1001 completes
        assertEquals(Arrays.asList("1002 INTERRUPTED", "1001 SUCCESS"), results);
    }
}
