/*
 * Downloads a free issue end to end from the newsstand UI by tapping the download button on its
 * card. It then deletes the issue through the delete button and a confirmation dialog. The listen
 * helper records result and readable broadcasts in mEvents. Each phase is followed by run.rest(),
 * and the test then checks those events, the issue state, the files in the issue's PDF directory
 * and the completion notification.
 */
package com.selsaria.viewerplus.core.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadServiceTest {

    /**
     * Holds events from both receivers in the order they arrive; the test checks only whether an
     * event is present.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** Records "<issueId> <result>" and "<issueId> READABLE" as the newsstand receives them. */
    private void listen(Context context) {
        // Both receivers are registered on the same context and append to the same list.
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
        // The PDF directory holds four files, the same count ProgressiveDownloadRunnableTest
        // expects when pages arrive one by one.
        assertEquals(4, app.getFileManager().getIssuePdfDir(1001L).list().length);
        // The completion notification is looked up by the issue id, 1001, as its notification id.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals(app.getString(R.string.download_issue_downloaded_msg), shadowOf(done).getContentText().toString());

        run.tap(run.showIssue(1001L), R.id.delete_button);
        // The delete is confirmed with the dialog's positive button before the test waits for it.
        run.answerDialog(DialogInterface.BUTTON_POSITIVE);
        run.rest();

        assertTrue(mEvents.toString(), mEvents.contains("1001 DELETED"));
        // After deletion the state is FREE again, the same as before the download.
        assertEquals(IssueState.FREE, run.catalog.getIssueState(run.appId, issue));
        File pdfDir = app.getFileManager().getIssuePdfDir(1001L);
        // Passes whether the directory was removed or only emptied.
        assertFalse(pdfDir.exists() && pdfDir.list().length > 0);
    }
}
