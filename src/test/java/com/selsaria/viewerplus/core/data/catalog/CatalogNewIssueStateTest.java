/*
 * Walks a free issue and a paid issue through the states that CatalogNew.getIssueState reports,
 * changing one input at a time. The inputs are the download status held by the
 * IssueDownloadReferee singleton and the local readable, downloaded and need-update flags. Each
 * assertion depends on every change made before it, so the steps cannot be reordered or split
 * without rewriting the expected states.
 */
package com.selsaria.viewerplus.core.data.catalog;

import static org.junit.Assert.assertEquals;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogNewIssueStateTest {

    @Test
    public void issueStateFollowsTheLocalFlagsAndTheDownloadStatus() throws Exception {
        NewsstandRun run = new NewsstandRun();
        IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
        ICatalogItem free = run.issue(1001L);
        ICatalogItem paid = run.issue(2001L);
        assertEquals(IssueState.FREE, run.catalog.getIssueState(run.appId, free));
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, paid));

        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DOWNLOADING);
        // DOWNLOADING is reported from the referee status alone, before any local flag is set.
        assertEquals(IssueState.DOWNLOADING, run.catalog.getIssueState(run.appId, free));
        run.catalog.getLocalIssueProperties(1001L).setReadable(true).commit();
        // With readable committed, READABLE wins over the DOWNLOADING status that is still set.
        assertEquals(IssueState.READABLE, run.catalog.getIssueState(run.appId, free));
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.NOT_DOWNLOADED);
        // Readable, but neither downloading nor marked downloaded, gives INCOMPLETE.
        assertEquals(IssueState.INCOMPLETE, run.catalog.getIssueState(run.appId, free));
        run.catalog.getLocalIssueProperties(1001L).setDownloaded(true).commit();
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DOWNLOADED);
        assertEquals(IssueState.DOWNLOADED, run.catalog.getIssueState(run.appId, free));
        run.catalog.setNeedUpdateForIssue(run.appId, 1001L, true);
        // The need-update flag wins over both the downloaded flag and the DOWNLOADED status.
        assertEquals(IssueState.NEED_UPDATE, run.catalog.getIssueState(run.appId, free));
        referee.updateIssueDownloadStatus(1001L, IssueDownloadStatus.DELETING);
        // DELETING is reported while the need-update, downloaded and readable flags are all still
        // set.
        assertEquals(IssueState.DELETING, run.catalog.getIssueState(run.appId, free));

        // a paid issue whose preview pages came is to be completed
        run.catalog.getLocalIssueProperties(2001L).setReadable(true).commit();
        // The readable flag alone turns NOT_PURCHASED into INCOMPLETE, because the paid issue's
        // download status was never changed.
        assertEquals(IssueState.INCOMPLETE, run.catalog.getIssueState(run.appId, paid));
    }
}
