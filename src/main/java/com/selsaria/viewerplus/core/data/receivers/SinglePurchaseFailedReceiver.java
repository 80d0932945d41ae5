/*
 * Tells listeners in the same process which SKU had its purchase refused. sendBroadcast puts the
 * SKU on a local broadcast sent through VPApplication.staticContext. onReceive reads the SKU back
 * and calls onSinglePurchaseFailed on each subclass that has called registerReceiver.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for the local notification sent when the purchases server refuses the receipt of one SKU.
 */
public abstract class SinglePurchaseFailedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_SKU = "sku";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.PurchaseManager.purchasefailed";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onSinglePurchaseFailed(String sku);

    public static void sendBroadcast(String sku) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_SKU, sku);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // getString returns null when the extra is absent or was sent as null, so
        // onSinglePurchaseFailed must accept a null SKU.
        onSinglePurchaseFailed(e.getString(EXTRA_SKU));
    }

}
