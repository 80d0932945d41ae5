/*
 * Announces a page's bookmark status over a local broadcast. sendBroadcast packs the status and
 * page id under a fixed action, and a subclass registered through registerReceiver receives them
 * in onBookmarkPageStatusChanged. Delivery stays within the app's process.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notification sent when a page is added to or removed from the bookmark list.
 */
public abstract class BookmarkPageStatusReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_PAGE_ID = "pageId";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.issue.bookmarkpagestatus";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onBookmarkPageStatusChanged(boolean status, Long pageId);

    public static void sendBroadcast(Context context, boolean status, Long pageId) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_STATUS, status);
        // Because pageId is a Long object, it goes in as a Serializable extra. onReceive reads it
        // with getLong, and a null id becomes 0.
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // An absent status extra yields false and an absent page id yields 0, because these are
        // the Bundle defaults.
        onBookmarkPageStatusChanged(e.getBoolean(EXTRA_STATUS), e.getLong(EXTRA_PAGE_ID));
    }

}
