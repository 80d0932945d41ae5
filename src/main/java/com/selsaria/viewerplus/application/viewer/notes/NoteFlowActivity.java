/*
 * Edits one note of the issue held by the issue manager. With a note id extra it loads that note
 * into the text box. Without one it hides delete, and on save builds a new NoteWrapper from the
 * issue id, the page or article id and the content type extras. Save and delete both end with
 * RESULT_OK carrying the action, the note id and the page or article id. Cancel finishes without
 * setting a result.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

/**
 * Writes, edits or deletes the note of a page ("page_id") or of an article ("article_id"). A new
 * page note is returned with action "drag_note", so the reader shows its pin ready to be placed; a
 * deleted one with action "delete_note" and the page id in "object_id".
 */
public class NoteFlowActivity extends AppCompatActivity {

    public static final String EXTRA_ISSUE_ID = "issue_id";
    public static final String EXTRA_PAGE_ID = "page_id";
    public static final String EXTRA_ARTICLE_ID = "article_id";
    /**
     * Read as an int in onCreate, where the -1 default means a new note. The result also carries
     * the saved or deleted note's id under this key.
     */
    public static final String EXTRA_NOTE_ID = "extraNoteId";
    public static final String EXTRA_NOTE_CONTENT_TYPE = "note_content_type";
    public static final String EXTRA_ACTION = "action";
    /**
     * Result key for the page or article id of the saved or deleted note, stored as a primitive
     * long.
     */
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String ACTION_DRAG_NOTE = "drag_note";
    public static final String ACTION_DELETE_NOTE = "delete_note";
    /**
     * Sent for every save of an existing note and also for a new article note.
     */
    public static final String ACTION_EDIT_NOTE = "edit_note";

    /**
     * The issue open in the reader, taken from the issue manager in onCreate. Notes are looked up,
     * saved and deleted through it.
     */
    private IIssue mIssue;

    /**
     * Null until a note exists. It is set in onCreate for an existing note or built in saveNote
     * for a new one, and the delete button is hidden while it is null.
     */
    private INote mNote;

    private EditText mNoteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_flow);

        mIssue = VPApplication.getInstance().getIssueManager().getIssue();
        mNoteText = (EditText) findViewById(R.id.note_edittext);

        int noteId = getIntent().getIntExtra(EXTRA_NOTE_ID, -1);
        // -1 is the default when the extra is absent, so any other value is treated as the id of
        // an existing note.
        if (noteId != -1) {
            mNote = mIssue.getNoteForId(noteId);
            mNoteText.setText(mNote.getData());
        } else {
            // A new note has nothing to delete, and deleteNote reads mNote.
            findViewById(R.id.note_delete_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.note_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        findViewById(R.id.note_delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNote();
            }
        });
        findViewById(R.id.note_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void saveNote() {
        String text = mNoteText.getText().toString();
        Intent result = new Intent();
        if (mNote == null) {
            Intent in = getIntent();
            long issueId = in.getLongExtra(EXTRA_ISSUE_ID, -1);
            // The page id extra decides the kind. Without it the article id is used, and if
            // neither extra is present objectId is -1.
            boolean pageNote = in.hasExtra(EXTRA_PAGE_ID);
            long objectId = pageNote ? in.getLongExtra(EXTRA_PAGE_ID, -1) : in.getLongExtra(EXTRA_ARTICLE_ID, -1);
            // A caller that passes no content type gets TEXT.
            NoteContentType contentType = (NoteContentType) in.getSerializableExtra(EXTRA_NOTE_CONTENT_TYPE);
            // A new note starts in the middle of its page.
            mNote = new NoteWrapper(issueId, objectId, VPApplication.getInstance().getVPConfiguration().getAppId(),
                    pageNote ? NoteType.PAGE : NoteType.ARTICLE,
                    contentType != null ? contentType : NoteContentType.TEXT, NoteDisplayMode.PUNCTUAL, text, 0.5f, 0.5f);
            // The id returned by the issue's saveNote is stored on the note so the result below
            // can carry it.
            mNote.setId(mIssue.saveNote(mNote));
            // Only a new page note returns drag_note, so the reader places its pin. A new article
            // note is reported as edit_note.
            result.putExtra(EXTRA_ACTION, pageNote ? ACTION_DRAG_NOTE : ACTION_EDIT_NOTE);
        } else {
            mNote.setData(text);
            // The return value is not used here, since an existing note already has its id.
            mIssue.saveNote(mNote);
            result.putExtra(EXTRA_ACTION, ACTION_EDIT_NOTE);
        }
        result.putExtra(EXTRA_NOTE_ID, mNote.getId());
        // getObjectId returns a boxed Long. It is unboxed so the extra is stored as a long.
        result.putExtra(EXTRA_OBJECT_ID, mNote.getObjectId().longValue());
        setResult(RESULT_OK, result);
        finish();
    }

    private void deleteNote() {
        // Reached only for an existing note, since delete is hidden while mNote is null. The
        // note's id and object id are read after the delete call.
        mIssue.deleteNote(mNote);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACTION, ACTION_DELETE_NOTE);
        result.putExtra(EXTRA_NOTE_ID, mNote.getId());
        result.putExtra(EXTRA_OBJECT_ID, mNote.getObjectId().longValue());
        setResult(RESULT_OK, result);
        finish();
    }
}
