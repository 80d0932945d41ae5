/*
 * Notifies receivers in the same process that an issue download has begun, with the app id, the
 * issue id and whether it is the preview. sendBroadcast places the three values on a local
 * broadcast, and onReceive unpacks them under the same keys into onIssueDownloadStarted. A
 * subclass hears the event only after calling registerReceiver, and delivery comes later on the
 * main thread rather than inside sendBroadcast.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notification sent when an issue download starts.
 */
public abstract class IssueDownloadStartedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.downloadstarted";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview);

    public static void sendBroadcast(Context context, String appId, Long issueId, boolean downloadingPreview) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PREVIEW, downloadingPreview);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        String appId = e.getString(EXTRA_APP_ID);
        Long issueId = e.getLong(EXTRA_ISSUE_ID);
        // A null or absent id becomes 0 through getLong, so the boxed issueId passed on is never
        // null.
        boolean downloadingPreview = e.getBoolean(EXTRA_PREVIEW);
        onIssueDownloadStarted(appId, issueId, downloadingPreview);
    }

}
