/*
 * Moves a PunctualNoteView to the spot where it is dropped on the view this listener is attached
 * to, and saves the new position through the current issue. onDrag routes each drag action to a
 * protected handler. The exited flag, cleared when a drag starts and set when it leaves the view,
 * decides whether a drop moves the note. Both the drop and the drag end call stopDrag on the
 * dragged note view.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

public class MyNoteDragListener implements View.OnDragListener {
    protected IIssueManager issueManager;
    /**
     * ACTION_DRAG_ENTERED does not clear this flag, so once a drag has left the view, a drop later
     * in the same drag keeps the note where it was.
     */
    protected boolean exited = false;

    public MyNoteDragListener(Context context) {
        this.issueManager = VPApplication.getInstance().getIssueManager();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch(action){
            case DragEvent.ACTION_DRAG_STARTED:
                this.actionNoteDragStarted(v, event);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                this.actionNoteDragEntered(v, event);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                this.actionNoteDragExited(v, event);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                this.actionNoteDragEnded(v, event);
                break;
            case DragEvent.ACTION_DROP:
                this.actionNoteDragDrop(v, event);
                break;
        }
        // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
        // receiving the rest of the drag's events.
        return true;
    }

    protected void actionNoteDragStarted(View v, DragEvent event) {
        this.exited = false;
    }

    protected void actionNoteDragEntered(View v, DragEvent event) {
        XRLog.d("ACTION_DRAG_ENTERED");
    }

    protected void actionNoteDragExited(View v, DragEvent event) {
        this.exited = true;
    }

    protected void actionNoteDragDrop(View v, DragEvent event) {
        // The dragged view arrives as the drag's local state, and any other kind of view is
        // ignored.
        View view = (View) event.getLocalState();

        if(view instanceof PunctualNoteView){
            PunctualNoteView noteView = (PunctualNoteView) view;

            if(!this.exited){
                // Centers the note on the drop point and stores its top-left corner as a fraction
                // of the target view's size. Example: a 1000 by 800 target, a 40 by 40 note and a
                // drop at (520, 420) give x 500, y 400 and a saved position of 0.5, 0.5. Width/2
                // is integer division, so a 41-pixel note shifts by 20.
                float x = event.getX()-(view.getWidth()/2);
                float y = event.getY()-(view.getHeight()/2);
                float r = x+view.getWidth();
                float b = y+view.getHeight();

                float noteXNew = x / v.getWidth();
                float noteYNew = y / v.getHeight();

                noteView.setPositionInPage(noteXNew, noteYNew);

                // Lays the view out in pixels right away so it moves without waiting for a layout
                // pass. The note data is then updated and saved with the same fractions.
                view.layout((int)x, (int)y, (int)r, (int)b);

                INote note = noteView.getNoteData();
                note.setXY(noteXNew, noteYNew);
                this.issueManager.getIssue().saveNote(note);
            }
            noteView.stopDrag();
        }
    }

    protected void actionNoteDragEnded(View v, DragEvent event) {
        View view = (View) event.getLocalState();

        if(view instanceof PunctualNoteView){
            PunctualNoteView noteView = (PunctualNoteView) view;
            noteView.stopDrag();
        }
    }

}
