package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the local notifications. Each subclass adds its own LocalBroadcastManager subscription
 * in registerReceiver; unregisterReceiver removes it.
 */
public abstract class VPBroadcastReceiver extends BroadcastReceiver {

    public VPBroadcastReceiver() {
        super();
    }

    /**
     * Registers nothing by itself: subclasses register their own filter after calling it.
     */
    public void registerReceiver(Context context) {
    }

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
