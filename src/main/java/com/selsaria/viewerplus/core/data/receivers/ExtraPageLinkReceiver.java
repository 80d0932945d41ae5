package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Application self receiver for extra page link notifications
 */
public abstract class ExtraPageLinkReceiver extends VPBroadcastReceiver {

    /**
     * The extra page link notification string
     */
    public static final String GOTO_PAGE_NOTIFICATIONS = "ExtraPageLinkReceiver";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    /**
     * This method fires when the broadcast notification
     * is received
     */
    public abstract void onReceive();

    /**
     * static method to be used to trigger update notification
     *
     * @param context
     */
    public static void sendBroadcast(Context context) {

        // The intent carries no extras, so receivers learn only that a page link fired, not which
        // page.
        Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent's contents are ignored, and every receipt calls the no-argument overload.
        onReceive();
    }

}
