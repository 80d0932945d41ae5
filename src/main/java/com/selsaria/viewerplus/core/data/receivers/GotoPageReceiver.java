/*
 * Carries "go to page" requests between parts of the app over the process-local broadcast bus.
 * Senders call a static sendBroadcast, which packs app id, issue id, page id, page position and a
 * self-generated flag into an intent. A registered subclass gets that intent in onReceive, which
 * unpacks the same extras and passes them to onGotoPage. Both sides depend only on the action
 * string and the extra keys declared here.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class GotoPageReceiver extends VPBroadcastReceiver {

    /**
     * These extra keys are shared by both senders and by onReceive; changing one on only one side
     * stops that value from arriving.
     */
    public static final String EXTRA_PAGE_POSITION = "position";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_SELF_GENERATED = "selfGenerated";

    private final static String GOTO_PAGE_NOTIFICATIONS = "com.selsaria.viewerplus.issue.gotopage";


    @Override
    public void registerReceiver(Context context) {

        // The parent's registration runs first, then this receiver is added on the local bus for
        // the go-to-page action.
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated);

    /**
     * Shorter form that always marks the request as not self-generated.
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int pagePosition) {
        Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        updateIntent.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        updateIntent.putExtra(EXTRA_APP_ID, appId);
        updateIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        updateIntent.putExtra(EXTRA_PAGE_ID, pageId);
        updateIntent.putExtra(EXTRA_SELF_GENERATED, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }


    public static void sendBroadcast(Context context, String appId, Long issueId,
                                     Long pageId, int pagePosition, boolean selfGenerated) {
        Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        updateIntent.putExtra(EXTRA_PAGE_POSITION, pagePosition);
        updateIntent.putExtra(EXTRA_APP_ID, appId);
        updateIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        updateIntent.putExtra(EXTRA_PAGE_ID, pageId);
        updateIntent.putExtra(EXTRA_SELF_GENERATED, selfGenerated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle e = intent.getExtras();
        int pagePosition = e.getInt(EXTRA_PAGE_POSITION);
        String appId = e.getString(EXTRA_APP_ID);
        // A null or absent id arrives as 0, not null, because Bundle.getLong falls back to its
        // default value.
        Long issueId = e.getLong(EXTRA_ISSUE_ID);
        Long pageId = e.getLong(EXTRA_PAGE_ID);
        Boolean selfGenerated = e.getBoolean(EXTRA_SELF_GENERATED);
        onGotoPage(appId, issueId, pageId, pagePosition, selfGenerated);

    }
}
