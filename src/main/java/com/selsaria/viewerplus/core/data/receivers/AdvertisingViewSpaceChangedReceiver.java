package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Determines the location of staged layer given the view space.
 */
public abstract class AdvertisingViewSpaceChangedReceiver extends VPBroadcastReceiver {

    private static final String VIEW_SPACE_CHANGED = "com.selsaria.viewerplus.core.data.advertising.viewSpaceChanged";
    private static final String EXTRA_MAGAZINE_ID = "magazine_id";
    private static final String EXTRA_ISSUE_CODE = "issue_code";
    private static final String EXTRA_PAGE_POSITION = "page_position";


    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(VIEW_SPACE_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * This method is triggered by a broadcast notification regarding the space
     * changed, so the advertising system can position properly the item views.
     */
    public abstract void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String positions);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every sendBroadcast overload puts the magazine id, so the extras bundle is never null
        // for these senders.
        Bundle extras = intent.getExtras();

        String magazineId = extras.getString(EXTRA_MAGAZINE_ID);
        // The shorter overloads omit the issue code and page positions, so both arrive here as
        // null.
        String issueCode = extras.getString(EXTRA_ISSUE_CODE, null);
        String pagePosition = extras.getString(EXTRA_PAGE_POSITION, null);

        // Positions are passed on as the raw joined string, and the subclass must split it on ';'.
        onAdvertisingViewSpaceChanged(magazineId, issueCode, pagePosition);
    }

    /**
     * Sends a broadcast regarding a change occurred in the layout of the viewer.
     * @param magazineId the magazine unique code
     * @param issueCode the issue conformity code
     * @param pagePositions the pages currently shown on screen
     */
    public static void sendBroadcast(Context context, String magazineId, String issueCode, Integer[] pagePositions) {
        Intent intent = new Intent(VIEW_SPACE_CHANGED);

        intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
        intent.putExtra(EXTRA_ISSUE_CODE, issueCode);

        String pages = null;
        // Positions are joined with ';' and no trailing separator, e.g. {3, 4} gives "3;4". An
        // empty array leaves pages null, so the receiver sees the same as from the overloads
        // without positions. A null array throws.
        for (int i = 0; i < pagePositions.length; i++) {
            if (pages == null) {
                pages = "";
            }

            // String concatenation of a null element appends "null".
            pages += pagePositions[i];

            if (i != pagePositions.length - 1) {
                pages += ";";
            }
        }
        intent.putExtra(EXTRA_PAGE_POSITION, pages);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a broadcast regarding a change occurred in the layout of the viewer.
     * This broadcast signals possible changes in displayed stuff also in the catalog.
     *
     * @param magazineId the magazine unique code
     * @param issueCode  the issue conformity code
     */
    public static void sendBroadcast(Context context, String magazineId, String issueCode) {
        // No page positions extra is set, so the receiver gets null positions.
        Intent intent = new Intent(VIEW_SPACE_CHANGED);

        intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
        intent.putExtra(EXTRA_ISSUE_CODE, issueCode);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a broadcast regarding a change occurred in the layout of the viewer.
     * This broadcast signals possible changes in displayed stuff in the catalog.
     *
     * @param magazineId the magazine unique code
     */
    public static void sendBroadcast(Context context, String magazineId) {
        // Only the magazine id is set, so the receiver gets a null issue code and null positions.
        Intent intent = new Intent(VIEW_SPACE_CHANGED);

        intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the intent used by the receiver when receiving messages.
     */
    public static Intent getIntent() {
        return new Intent(VIEW_SPACE_CHANGED);
    }
}
