/*
 * Drives the IssueDownloadReferee through IssueDownloadService by handling started-service intents
 * by hand, then checks queue membership, issue states and broadcast results. The second test adds
 * a preview runnable straight into the referee's private progressive queue, which gives a queued
 * preview with no download started.
 */
package com.selsaria.viewerplus.core.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadRefereeTest {

    /**
     * One issue downloads at a time: a second request waits in the queue; a waiting one that is
     * cancelled leaves the queue and is told interrupted, while the first completes.
     */
    @Test
    public void downloadQueue() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        final List<String> results = new ArrayList<>();
        new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean preview) {
                results.add(issueId + " " + result);
            }
        }.registerReceiver(app);
        IssueDownloadService service = Robolectric.buildService(IssueDownloadService.class).create().get();
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();

        IssueDownloadService.downloadIssue(app, run.appId, run.issue(1001L));
        IssueDownloadService.downloadIssue(app, run.appId, run.issue(2001L));
        // Intents are taken in the order they were started, 1001 then 2001, and handled in that
        // order below.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        service.onHandleIntent(first);
        service.onHandleIntent(second);
        // Issue 1001 is not reported as queued, while 2001 waits behind it.
        assertFalse(referee.isInQueue(1001L));
        assertTrue(referee.isInQueue(2001L));

        // The cancel is itself a service intent and is acted on only when the service handles it
        // on the next line.
        IssueDownloadService.cancelDownloadIssueWithoutDialog(app, run.appId, run.issue(2001L));
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        run.rest();

        assertFalse(referee.isInQueue(2001L));
        // After the cancel, the paid issue is back to NOT_PURCHASED, as it was before any
        // download.
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, run.issue(2001L)));
        // The results list is the failure message so that every recorded result is shown; contains
        // checks presence without depending on order.
        assertTrue(results.toString(), results.contains("2001 INTERRUPTED"));
        assertTrue(results.toString(), results.contains("1001 SUCCESS"));
    }

    /**
     * A preview asked again while it waits in the queue, with no progressive download running, is
     * told it is already there and is started.
     */
    @Test
    public void queuedPreviewAskedAgainWithNoneRunning() throws Exception {
        NewsstandRun run = new NewsstandRun();
        IssueDownloadService service = Robolectric.buildService(IssueDownloadService.class).create().get();
        // IssueRunnable is an inner class, so it is created on the service instance; the final
        // true marks it as the preview this test is about.
        IssueDownloadService.IssueRunnable preview = service.new IssueRunnable(run.appId, run.catalog, run.issue(1002L), true);
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        // The private progressiveDownloadQueue is read by reflection and the runnable is added
        // directly, so it is queued without any download having been started.
        Queue<IssueDownloadService.IssueRunnable> queue = ReflectionHelpers.getField(referee, "progressiveDownloadQueue");
        queue.add(preview);

        // Asking to run the same issue again answers ALREADY_RUNNING, and the runnable then leaves
        // the queue.
        assertEquals(IssueDownloadReferee.RefereeResponse.ALREADY_RUNNING, referee.runIssueDownloadTask(1002L, preview));
        assertFalse(referee.isInQueue(1002L));
        run.rest();
    }
}
