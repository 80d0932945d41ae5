/*
 * Signals listeners in the same process that pricing has been updated. sendBroadcast sends a bare
 * local broadcast with no extras through the application's static context. onReceive calls
 * onPricingUpdated on each subclass registered via registerReceiver, with no arguments, since
 * nothing travels with the intent.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for the local notification sent when the store prices have been read.
 */
public abstract class PricingUpdatedReceiver extends VPBroadcastReceiver {

    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.PurchaseManager.pricingupdated";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onPricingUpdated();

    public static void sendBroadcast() {
        Intent i = new Intent(NOTIFICATIONS);
        // Because this uses VPApplication.staticContext, it can be called without a Context once
        // the application has set that field.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPricingUpdated();
    }

}
