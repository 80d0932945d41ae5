package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The receiver used to notify the entire application on connectivity changes
 */
public abstract class ConnectivityChangedReceiver extends VPBroadcastReceiver {

    /**
     * The connectivity changed notification string
     */
    private static final String CONNECTIVITY_CHANGED_NOTIFICATIONS = "com.selsaria.viewerplus.ConnectivityChangedReceiver";
    private static final String EXTRA_IS_CONNECTED = "isConnected";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGED_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    /**
     * This method fires when the broadcast notification
     * for a connectivity change is received
     */
    public abstract void onConnectivityChanged(boolean isOnline);

    /**
     * The static method to be used to trigger an update notification
     *
     * @param context context for the notification intent creation
     * @param isOnline whether the device is connected
     */
    public static void sendBroadcast(Context context, boolean isOnline) {

        Intent updateIntent = new Intent(CONNECTIVITY_CHANGED_NOTIFICATIONS);
        // onReceive reads the flag back under this same key.
        updateIntent.putExtra(EXTRA_IS_CONNECTED, isOnline);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // getBoolean returns false when the extra is missing, so such an intent reports offline.
        Boolean isConnected = extras.getBoolean(EXTRA_IS_CONNECTED);
        onConnectivityChanged(isConnected);
    }

}
