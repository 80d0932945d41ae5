/*
 * Announces, inside the process, the page a followed link starts from, given by app id, issue id,
 * page id and page position. sendBroadcast writes the four values onto a local broadcast.
 * onReceive reads them back under the same keys and calls onStartLinkPage. Only subclasses that
 * have called registerReceiver are told, and the call comes later on the main thread.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notification sent when a page link of the reader is followed, carrying the
 * page the link starts from.
 */
public abstract class StartLinkPageReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_PAGE_POSITION = "position";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.issue.startlinkpage";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onStartLinkPage(String appId, Long issueId, Long pageId, int pagePosition);

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int pagePosition) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // onStartLinkPage gets Longs boxed from getLong, so a null id sent by sendBroadcast
        // arrives as 0, never as null; the app id can still be null.
        onStartLinkPage(e.getString(EXTRA_APP_ID), e.getLong(EXTRA_ISSUE_ID), e.getLong(EXTRA_PAGE_ID),
                e.getInt(EXTRA_PAGE_POSITION));
    }

}
