package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Notifies the advertising system that a staged layer has been prepared.
 */
public abstract class AdvertisingPrepareReceiver extends VPBroadcastReceiver {

    /**
     * Sender and receiver must use this same action string. The broadcast is local to the app
     * through LocalBroadcastManager.
     */
    private static final String PREPARE_NOTIFICATION = "com.selsaria.viewerplus.core.data.advertising.AdvertisingPrepareNotification";

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(PREPARE_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * This method fires when the broadcast notification
     * for a certain advertising staged layer prepared is received
     */
    public abstract void onAdvertisingPrepared();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent carries no extras, so any broadcast with this action triggers the callback.
        onAdvertisingPrepared();
    }

    public static void sendBroadcast(Context context) {

        Intent updateIntent = new Intent(PREPARE_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    /**
     * Returns the intent that must be broadcasted
     * when loading of a certain staged layer is completed
     */
    public static Intent getIntent() {
        // A bare intent with no extras, matching what sendBroadcast sends.
        return new Intent(PREPARE_NOTIFICATION);
    }
}
