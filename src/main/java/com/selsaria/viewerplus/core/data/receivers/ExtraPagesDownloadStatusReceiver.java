/*
 * Reports downloads of a page range of one issue over a local broadcast. Both sendBroadcast
 * overloads build the same intent carrying the app id, issue id and page range. One then adds a
 * state and the other a progress value. onReceive tells the two apart by the state key and calls
 * the matching abstract method of the registered subclass.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for the local notifications of a per-page extras download: its state changes and its
 * progress.
 */
public abstract class ExtraPagesDownloadStatusReceiver extends VPBroadcastReceiver {

    /**
     * Put into the intent as a Serializable extra and cast back to STATE in onReceive.
     */
    public enum STATE {
        CONNECTION_UNAVAILABLE, DOWNLOAD_ABORTED, DOWNLOADED, DOWNLOAD_ERROR, DELETED
    }

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_START_PAGE = "startPage";
    public static final String EXTRA_END_PAGE = "endPage";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_PROGRESS = "progress";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.extrapagesstatus";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onExtraPagesDownloadStatusChanged(String appId, long issueId, int startPage, int endPage, STATE state);

    public abstract void onExtraPagesDownloadProgress(String appId, long issueId, int startPage, int endPage, int progress);

    /**
     * A state intent carries no progress extra, which is what lets onReceive route it to the
     * status callback.
     */
    public static void sendBroadcast(Context context, String appId, long issueId, int startPage, int endPage, STATE state) {
        Intent i = getIntent(appId, issueId, startPage, endPage);
        i.putExtra(EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * A progress intent carries no state key, so it always reaches the progress callback.
     */
    public static void sendBroadcast(Context context, String appId, long issueId, int startPage, int endPage, int progress) {
        Intent i = getIntent(appId, issueId, startPage, endPage);
        i.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Shared by both overloads, so state and progress intents have the same action and the same
     * identifying extras.
     */
    private static Intent getIntent(String appId, long issueId, int startPage, int endPage) {
        Intent i = new Intent(NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_START_PAGE, startPage);
        i.putExtra(EXTRA_END_PAGE, endPage);
        return i;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // Absent extras read as defaults: null for the app id and 0 for the issue id and both page
        // bounds.
        String appId = e.getString(EXTRA_APP_ID);
        long issueId = e.getLong(EXTRA_ISSUE_ID);
        int startPage = e.getInt(EXTRA_START_PAGE);
        int endPage = e.getInt(EXTRA_END_PAGE);
        // A state change carries the state; a progress update carries only the percentage.
        if (e.containsKey(EXTRA_STATE)) {
            onExtraPagesDownloadStatusChanged(appId, issueId, startPage, endPage, (STATE) e.getSerializable(EXTRA_STATE));
        } else {
            // A progress intent without a progress extra would report 0.
            onExtraPagesDownloadProgress(appId, issueId, startPage, endPage, e.getInt(EXTRA_PROGRESS));
        }
    }

}
