package com.selsaria.viewerplus.core.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadServiceTest {

    private final List<String> mEvents = new ArrayList<>();

    /** Records "<issueId> <result>" and "<issueId> READABLE" as the newsstand receives them. */
    private void listen(Context context) {
        new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean preview) {
                mEvents.add(issueId + " " + result);
            }
        }.registerReceiver(context);
        new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String appId, Long issueId, boolean preview) {
                mEvents.add(issueId + " READABLE");
            }
        }.registerReceiver(context);
    }

    @Test
    public void freeIssueIsDownloadedFromTheNewsstandThenDeleted() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        ICatalogItem issue = run.issue(1001L);
        listen(app);
        assertEquals(IssueState.FREE, run.catalog.getIssueState(run.appId, issue));

        run.tap(run.showIssue(1001L), R.id.download_button);
        run.rest();

        assertTrue(mEvents.toString(), mEvents.contains("1001 READABLE"));
        assertTrue(mEvents.toString(), mEvents.contains("1001 SUCCESS"));
        assertEquals(IssueState.DOWNLOADED, run.catalog.getIssueState(run.appId, issue));
        assertEquals(4, app.getFileManager().getIssuePdfDir(1001L).list().length);
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals(app.getString(R.string.download_issue_downloaded_msg), shadowOf(done).getContentText().toString());

        run.tap(run.showIssue(1001L), R.id.delete_button);
        run.answerDialog(DialogInterface.BUTTON_POSITIVE);
        run.rest();

        assertTrue(mEvents.toString(), mEvents.contains("1001 DELETED"));
        assertEquals(IssueState.FREE, run.catalog.getIssueState(run.appId, issue));
        File pdfDir = app.getFileManager().getIssuePdfDir(1001L);
        assertFalse(pdfDir.exists() && pdfDir.list().length > 0);
    }

    /**
     * One issue downloads at a time: a second request waits in the queue, a repeated one is
     * refused, a cancelled waiting one is dropped and told interrupted.
     */
    @Test
    public void downloadQueue() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        listen(app);
        IssueDownloadService service = Robolectric.buildService(IssueDownloadService.class).create().get();
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();

        IssueDownloadService.downloadIssue(app, run.appId, run.issue(1001L));
        IssueDownloadService.downloadIssue(app, run.appId, run.issue(2001L));
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        service.onHandleIntent(first);
        service.onHandleIntent(second);
        assertFalse(referee.isInQueue(1001L));
        assertTrue(referee.isInQueue(2001L));

        service.onHandleIntent(first);
        IssueDownloadService.cancelDownloadIssueWithoutDialog(app, run.appId, run.issue(2001L));
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        run.rest();

        assertFalse(referee.isInQueue(2001L));
        assertTrue(mEvents.toString(), mEvents.contains("1001 ALREADY_RUNNING"));
        assertTrue(mEvents.toString(), mEvents.contains("2001 INTERRUPTED"));
        assertTrue(mEvents.toString(), mEvents.contains("1001 SUCCESS"));
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, run.issue(2001L)));
    }

    @Test
    public void issueStateFollowsTheLocalFlagsAndTheDownloadStatus() throws Exception {
        NewsstandRun run = new NewsstandRun();
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        ICatalogItem free = run.issue(1001L);
        ICatalogItem paid = run.issue(2001L);
        assertEquals(IssueState.FREE, run.catalog.getIssueState(run.appId, free));
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, paid));

        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DOWNLOADING);
        assertEquals(IssueState.DOWNLOADING, run.catalog.getIssueState(run.appId, free));
        run.catalog.getLocalIssueProperties(1001L).setReadable(true).commit();
        assertEquals(IssueState.READABLE, run.catalog.getIssueState(run.appId, free));
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.NOT_DOWNLOADED);
        assertEquals(IssueState.INCOMPLETE, run.catalog.getIssueState(run.appId, free));
        run.catalog.getLocalIssueProperties(1001L).setDownloaded(true).commit();
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DOWNLOADED);
        assertEquals(IssueState.DOWNLOADED, run.catalog.getIssueState(run.appId, free));
        run.catalog.setNeedUpdateForIssue(run.appId, 1001L, true);
        assertEquals(IssueState.NEED_UPDATE, run.catalog.getIssueState(run.appId, free));
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DELETING);
        assertEquals(IssueState.DELETING, run.catalog.getIssueState(run.appId, free));
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.NOT_DOWNLOADED);

        // a paid issue whose preview pages came stays to be completed
        run.catalog.getLocalIssueProperties(2001L).setReadable(true).commit();
        assertEquals(IssueState.INCOMPLETE, run.catalog.getIssueState(run.appId, paid));
    }
}
