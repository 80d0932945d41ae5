package com.selsaria.viewerplus.core.pushNotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Hands the GCM intents to VPGCMBaseIntentService instead of the library's default
 * "<package>.GCMIntentService".
 */
public class VPGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return VPGCMBaseIntentService.class.getName();
    }
}
