package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The receiver used to notify the application on foreground/background changes
 */
public abstract class ApplicationStatusReceiver extends VPBroadcastReceiver {

    /**
     * The application status notification string
     */
    private static final String APPLICATION_STATUS_NOTIFICATIONS = "com.selsaria.viewerplus.applicationStatusReceiver";
    private static final String EXTRA_APPLICATION_STATUS = "applicationStatus";

    /**
     * The constant order is part of the broadcast format, because the status is sent as its
     * ordinal.
     */
    public enum ApplicationStatus {
        BACKGROUND,
        FOREGROUND,
    }

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(APPLICATION_STATUS_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    /**
     * This method fires when the broadcast notification
     * for an application status change is received
     */
    public abstract void onApplicationStatusChanged(ApplicationStatus applicationStatus);

    /**
     * The static method to be used to trigger an update notification
     *
     * @param context context for the notification intent creation
     * @param applicationStatus the new application status
     */
    public static void sendBroadcast(Context context, ApplicationStatus applicationStatus) {

        Intent updateIntent = new Intent(APPLICATION_STATUS_NOTIFICATIONS);
        // The status is sent as an ordinal and decoded with values()[...]. Reordering or inserting
        // constants changes what a given number means.
        updateIntent.putExtra(EXTRA_APPLICATION_STATUS, applicationStatus.ordinal());
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // getInt returns 0 when the extra is missing, which decodes as BACKGROUND.
        ApplicationStatus applicationStatus = ApplicationStatus.values()[extras.getInt(EXTRA_APPLICATION_STATUS)];
        onApplicationStatusChanged(applicationStatus);
    }
}
