/*
 * Asks the reader, inside the same process, to open one text overlay note of a page at a given
 * size. registerReceiver subscribes the instance to the action. onReceive reads the issue id, page
 * id, overlay id, width and height under the EXTRA_ keys and passes them to
 * onTextOverlayRequested.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notification asking the reader to open a text overlay note of a page.
 */
public abstract class TextOverlayRequestReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_TEXT_OVERLAY_ID = "textOverlayId";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.issue.textoverlayrequest";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onTextOverlayRequested(long issueId, long pageId, int textOverlayId, float width, float height);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // Missing extras read as 0 or 0f, so an intent that omits the width or height gives a zero
        // size rather than an error.
        onTextOverlayRequested(e.getLong(EXTRA_ISSUE_ID), e.getLong(EXTRA_PAGE_ID), e.getInt(EXTRA_TEXT_OVERLAY_ID),
                e.getFloat(EXTRA_WIDTH), e.getFloat(EXTRA_HEIGHT));
    }

}
