/*
 * Announces the outcome of an issue download over the process-local broadcast bus. The static
 * sendBroadcast packs app id, issue id, result and a preview flag into an intent. A subclass that
 * has registered gets the intent in onReceive, which unpacks the same keys and calls
 * onIssueDownloadResult.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

public abstract class IssueDownloadResultReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String EXTRA_RESULT = "result";
    public final static String DOWNLOAD_RESULT_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.downloadcomplete";

    @Override
    public void registerReceiver(Context context) {

        // The parent's registration runs first, then this receiver is added for the
        // download-result action.
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(DOWNLOAD_RESULT_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean downloadingPreview);

    public static void sendBroadcast(Context context, String appId, Long issueId, IssueDownloadResult result, boolean downloadingPreview) {
        Intent i = new Intent(DOWNLOAD_RESULT_NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PREVIEW, downloadingPreview);
        // The result is stored as a Serializable and cast back to IssueDownloadResult on receipt;
        // if the result extra is absent, it arrives as null.
        i.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        String appId = e.getString(EXTRA_APP_ID);
        // A null or absent issue id arrives as 0, because Bundle.getLong falls back to its default
        // value.
        Long issueId = e.getLong(EXTRA_ISSUE_ID);
        IssueDownloadResult result = (IssueDownloadResult) e.getSerializable(EXTRA_RESULT);
        boolean downloadingPreview = e.getBoolean(EXTRA_PREVIEW);
        onIssueDownloadResult(appId, issueId, result, downloadingPreview);
    }

}
