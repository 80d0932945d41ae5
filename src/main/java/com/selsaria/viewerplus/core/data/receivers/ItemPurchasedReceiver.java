/*
 * Spreads the SKU of a completed purchase over the process-local broadcast bus. sendBroadcast
 * needs no context because it posts through the application's static one, and each registered
 * subclass receives the SKU through onItemPurchased.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class ItemPurchasedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_SKU = "sku";
    public final static String ITEM_PURCHASED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.purchase";

    @Override
    public void registerReceiver(Context context) {

        // The parent's registration runs before the local-bus registration for the purchase
        // action.
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(ITEM_PURCHASED_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onItemPurchased(String sku);

    public static void sendBroadcast(String skuId) {
        Intent i = new Intent(ITEM_PURCHASED_NOTIFICATION);
        i.putExtra(EXTRA_SKU, skuId);
        Log.d("ItemPurchasedReceiver", "Sending issue purchased notification" + skuId);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // A missing SKU extra gives null, which is passed on unchanged.
        String sku = e.getString(EXTRA_SKU);
        Log.d("ItemPurchasedReceiver", "Receive issue purchased notification" + sku);
        onItemPurchased(sku);
    }

}
