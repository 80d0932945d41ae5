/*
 * Reports each page written to disk during a progressive download. The broadcast carries the
 * page's issue id, page id and position, plus the count of pages done, the page total and the
 * overall progress. sendPageDownloadedNotification reads the ids from the IPage and sends through
 * the application's static context, so callers need no Context. onReceive unpacks the six values
 * and calls onIssuePageDownloaded on each subclass registered through registerReceiver.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

/**
 * Base for the local notification sent each time one page of a progressive download is on disk.
 */
public abstract class IssuePageDownloadedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PAGE_POSITION = "position";
    public static final String EXTRA_DOWNLOADED_PAGES = "downloadedPages";
    public static final String EXTRA_NUM_PAGES = "numPages";
    public static final String EXTRA_PROGRESS = "progress";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.pagedownloaded";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progress);

    public static void sendPageDownloadedNotification(IPage page, int downloadedPages, int numPages, int progress) {
        Intent i = new Intent(NOTIFICATIONS);
        // longValue unboxes the page ids, so a page with a null issue id or id throws here before
        // anything is sent. The ids are stored as primitive longs, which getLong reads back
        // unchanged.
        i.putExtra(EXTRA_ISSUE_ID, page.getIssueId().longValue());
        i.putExtra(EXTRA_PAGE_ID, page.getId().longValue());
        i.putExtra(EXTRA_PAGE_POSITION, page.getPosition());
        i.putExtra(EXTRA_DOWNLOADED_PAGES, downloadedPages);
        i.putExtra(EXTRA_NUM_PAGES, numPages);
        i.putExtra(EXTRA_PROGRESS, progress);
        // VPApplication.staticContext must already be set when this runs.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        onIssuePageDownloaded(e.getLong(EXTRA_ISSUE_ID), e.getLong(EXTRA_PAGE_ID), e.getInt(EXTRA_PAGE_POSITION),
                e.getInt(EXTRA_DOWNLOADED_PAGES), e.getInt(EXTRA_NUM_PAGES), e.getInt(EXTRA_PROGRESS));
    }

}
