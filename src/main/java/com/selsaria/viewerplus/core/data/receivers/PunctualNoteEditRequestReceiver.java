/*
 * Carries a request to edit a note pinned on a page to whichever component registered for it; the
 * note is identified by issue id, page id and note id. sendBroadcast puts those ids and the
 * content type on a local broadcast. onReceive passes the issue, page and note ids to
 * onPunctualNoteEditRequested.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

/**
 * Base for the local notification sent when a note pin on a page is tapped to be edited.
 */
public abstract class PunctualNoteEditRequestReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_NOTE_ID = "noteId";
    public static final String EXTRA_NOTE_CONTENT_TYPE = "noteContentType";
    private final static String NOTIFICATIONS = "com.selsaria.viewerplus.issue.punctualnoteedit";

    @Override
    public void registerReceiver(Context context) {

        super.registerReceiver(context);

        IntentFilter filter = new IntentFilter(NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

    }

    public abstract void onPunctualNoteEditRequested(long issueId, long pageId, int noteId);

    /**
     * The content type travels with the request; the receiver reads it again from the note.
     */
    public static void sendBroadcast(Context context, Long issueId, Long pageId, int noteId, NoteContentType noteContentType) {
        Intent i = new Intent(NOTIFICATIONS);
        // Long ids go in as Serializable extras. getLong reads them back, turning a null id into
        // 0.
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        i.putExtra(EXTRA_NOTE_ID, noteId);
        i.putExtra(EXTRA_NOTE_CONTENT_TYPE, noteContentType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras();
        // getInt gives 0 for a missing note id and getLong gives 0 for a missing or null id, so
        // the callback always gets primitive values.
        onPunctualNoteEditRequested(e.getLong(EXTRA_ISSUE_ID), e.getLong(EXTRA_PAGE_ID), e.getInt(EXTRA_NOTE_ID));
    }

}
