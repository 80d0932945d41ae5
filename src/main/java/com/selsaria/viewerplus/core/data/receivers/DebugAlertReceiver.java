package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class DebugAlertReceiver extends VPBroadcastReceiver {

    /**
     * The debug receiver notification string
     */
    public static final String DEBUG_ALERT_NOTIFICATION = "DebugAlertReceiver";
    /**
     * The key is public, so other code can build or read this intent directly.
     */
    public static final String EXTRA_DEBUG_ALERT_MESSAGE = "message";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(DEBUG_ALERT_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    /**
     * This method fires when the broadcast notification
     * is received
     * @param message the message of the alert
     */
    public abstract void onReceive(String message);

    /**
     * The static method to be used to trigger an update notification
     *
     * @param context context for the notification intent creation
     * @param message the text message
     */
    public static void sendBroadcast(Context context, String message) {

        // The message may be null. It is stored as is and read back unchanged.
        Intent updateIntent = new Intent(DEBUG_ALERT_NOTIFICATION);
        updateIntent.putExtra(EXTRA_DEBUG_ALERT_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        String message = extras.getString(EXTRA_DEBUG_ALERT_MESSAGE);
        // This calls the String overload. message is null if the extra was absent.
        onReceive(message);
    }

}
