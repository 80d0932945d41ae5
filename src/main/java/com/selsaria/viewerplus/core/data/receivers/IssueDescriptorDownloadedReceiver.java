/*
 * Carries an issue id inside the process to every registered subclass. sendBroadcast puts the id
 * under EXTRA_ISSUE_ID on a local broadcast, and registerReceiver subscribes the instance to that
 * action. onReceive then reads the id back and calls onIssueDescriptorDownloaded. A subscriber
 * must call registerReceiver before the broadcast is sent, and the base unregisterReceiver when it
 * is done.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notification sent when the descriptor of an issue has been downloaded.
 */
public abstract class IssueDescriptorDownloadedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issueId";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.CatalogManager.descriptordownloaded";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onIssueDescriptorDownloaded(Long issueId);

    public static void sendBroadcast(Context context, Long issueId) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // A null id passed to sendBroadcast reads back as 0 here, because Bundle.getLong falls
        // back to its default value.
        onIssueDescriptorDownloaded(e.getLong(EXTRA_ISSUE_ID));
    }

}
