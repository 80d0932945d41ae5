/*
 * Tells listeners in the same process that an issue can now be opened, with its app id, issue id
 * and preview flag. sendBroadcast needs no Context because it sends through
 * VPApplication.staticContext. onReceive reads the three extras under the same keys and calls
 * onIssueReadable. A subclass must call registerReceiver first, and it receives the call on the
 * main thread after the send has returned.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for the local notification sent when enough of an issue is downloaded to open it.
 */
public abstract class IssueReadableReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.issuereadable";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onIssueReadable(String appId, Long issueId, boolean downloadingPreview);

    public static void sendBroadcast(String appId, Long issueId, boolean downloadingPreview) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PREVIEW, downloadingPreview);
        // This depends on the application having set staticContext before any issue becomes
        // readable.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        String appId = e.getString(EXTRA_APP_ID);
        // getLong returns 0 for a null or missing id, so issueId is never null here.
        Long issueId = e.getLong(EXTRA_ISSUE_ID);
        boolean downloadingPreview = e.getBoolean(EXTRA_PREVIEW);
        onIssueReadable(appId, issueId, downloadingPreview);
    }

}
