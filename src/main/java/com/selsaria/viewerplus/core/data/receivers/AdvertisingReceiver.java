/*
 * Carries three kinds of advertising events over a single local broadcast action, tagging each
 * intent with a NotificationType under TYPE plus any banner extras. Static senders build the
 * intent and broadcast it through the application's static context. onReceive reads TYPE and
 * unpacks the matching extras into one of three abstract callbacks that subclasses implement.
 * registerReceiver runs the parent's registration before adding the local filter.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

public abstract class AdvertisingReceiver extends VPBroadcastReceiver {

    /**
     * The advertising notification string
     */
    public static final String ADVERTISING_NOTIFICATION = "com.selsaria.viewerplus.adv.notification";

    /**
     * Bundle keys shared by the senders and onReceive; renaming a key on only one side leaves the
     * receiver reading null.
     */
    private static final String DOWNLOAD_RESULT = "result";
    private static final String BANNER_POSITION = "position";
    private static final String BANNER_ORIENTATION = "orientation";
    private static final String BANNER_SET_NAME = "setName";
    private static final String TYPE = "type";

    @Override
    public void registerReceiver(Context context) {

        // The parent registration runs first, and then this receiver is added to the local
        // broadcast manager for ADVERTISING_NOTIFICATION.
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(ADVERTISING_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    @Override
    public void unregisterReceiver(Context context) {
        super.unregisterReceiver(context);
    }

    public abstract void onReceiveBannerSetChanged();

    public abstract void onReceiveBannerDownloadedNotification(String setName, BannerPosition position, BannerOrientation orientation, DownloadResult result);

    public abstract void onReceiveSingleBannerChangedNotification(BannerPosition position);

    public static void sendBroadcastSetChangedNotification() {

        Intent i = new Intent(ADVERTISING_NOTIFICATION);
        // The enum is Serializable, which is how onReceive gets it back with getSerializable.
        i.putExtra(TYPE, NotificationType.SET_CHANGED);

        // Uses VPApplication.staticContext, so these senders need no context from the caller but
        // depend on that field already being set.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);

    }

    public static void sendBroadcastBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType, BannerOrientation orientation, DownloadResult result) {

        Intent i = new Intent(ADVERTISING_NOTIFICATION);
        i.putExtra(TYPE, NotificationType.ADV_DOWNLOADED);
        i.putExtra(BANNER_POSITION, bannerType);
        i.putExtra(BANNER_ORIENTATION, orientation);
        i.putExtra(BANNER_SET_NAME, bannerSetName);
        // All four values travel in one intent, so the callback gets them together; the enums go
        // in as Serializable extras and the set name as a String.
        i.putExtra(DOWNLOAD_RESULT, result);

        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);

    }

    public static void sendBroadcastSingleBannerChangedNotification(BannerPosition bannerType) {

        Intent i = new Intent(ADVERTISING_NOTIFICATION);
        i.putExtra(TYPE, NotificationType.SINGLE_BANNER_CHANGED);
        i.putExtra(BANNER_POSITION, bannerType);

        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();
        String setName;
        BannerPosition bannerType;
        BannerOrientation orientation;
        DownloadResult result;

        // The type tag decides which extras are read, and each case reads only the keys that its
        // matching sender wrote.
        switch ((NotificationType) data.getSerializable(TYPE)) {

            case SET_CHANGED:
                onReceiveBannerSetChanged();

                break;

            case ADV_DOWNLOADED:

                setName = data.getString(BANNER_SET_NAME);
                // These casts match the types put by sendBroadcastBannerDownloadedNotification.
                bannerType = (BannerPosition) data.getSerializable(BANNER_POSITION);
                orientation = (BannerOrientation) data.getSerializable(BANNER_ORIENTATION);
                result = (DownloadResult) data.getSerializable(DOWNLOAD_RESULT);

                onReceiveBannerDownloadedNotification(setName, bannerType, orientation, result);

                break;

            case SINGLE_BANNER_CHANGED:

                // A single-banner change carries only the position, so that is the only extra read
                // here.
                bannerType = (BannerPosition) data.getSerializable(BANNER_POSITION);
                onReceiveSingleBannerChangedNotification(bannerType);

                break;

            default:
                break;

        }

    }

    /**
     * Private, so only this class can tag or decode these notifications; the value travels as a
     * Serializable extra under TYPE.
     */
    private enum NotificationType {
        SET_CHANGED,
        ADV_DOWNLOADED,
        SINGLE_BANNER_CHANGED
    }

}
