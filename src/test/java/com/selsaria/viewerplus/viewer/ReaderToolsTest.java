/*
 * Robolectric tests that drive the reader, opened on the downloaded sample issue, through its
 * toolbar buttons, its touch and drag events and its note screen results. Each test then checks
 * what was stored: through the issue, the catalog, the app-utils data source, or a reader opened
 * again. SampleIssue supplies the download, the opening and the looper-driven waiting. The private
 * helpers count and find note pins among a page view's children, send synthetic touch and drag
 * events, and hand note screen results back to the reader that started the screen.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Bookmark, binder, share, marker and notes on a page of the downloaded sample issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * Runs after every test so that readers opened through SampleIssue.open and still alive are
     * destroyed. This keeps their receivers from outliving the test that opened them.
     */
    @After
    public void closeReaders() {
        SampleIssue.closeReaders();
    }

    /**
     * Only direct children that are PunctualNoteView are counted, so a page with no pins gives 0
     * and other child views are ignored.
     */
    private static int notePins(PageView pageView) {
        int pins = 0;
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (pageView.getChildAt(i) instanceof PunctualNoteView) {
                pins++;
            }
        }
        return pins;
    }

    /**
     * Returns the first pin in child order, or null when there is none; callers that call methods
     * on the result rely on a pin being there.
     */
    private static PunctualNoteView notePin(PageView pageView) {
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (pageView.getChildAt(i) instanceof PunctualNoteView) {
                return (PunctualNoteView) pageView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Down time and event time are both the current uptime, with meta state 0. The coordinates are
     * taken in the space of the view the event is dispatched to.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Resolves the resource text first, then lets the main looper run until the latest toast shows
     * exactly that text; a toast with other text keeps it waiting until SampleIssue.waitFor times
     * out.
     */
    private static void waitForToast(int message) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(message);
        SampleIssue.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Hands a result of the note screen, started from the note button, to the reader.
     */
    private static void noteResult(ReaderActivity reader, Intent result) {
        // The click makes the reader start the note screen. Taking that intent off the queue
        // supplies the request that receiveResult matches, and the queue is left empty for later
        // checks.
        reader.findViewById(R.id.noteButton).performClick();
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /**
     * Fills and saves the note screen the reader started, and hands its result to the reader.
     */
    private static Intent writeNote(ReaderActivity reader, String text, int button) throws Exception {
        // Precondition: the reader has already started the note screen, for example from the note
        // button or a pin tap; its intent is taken off the queue here.
        Intent noteIntent = shadowOf(reader).getNextStartedActivity();
        NoteFlowActivity note = Robolectric.buildActivity(NoteFlowActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.note_edittext)).setText(text);
        note.findViewById(button).performClick();
        // The save and delete buttons must finish the screen, so that the result intent read next
        // is the one the screen set.
        assertTrue(note.isFinishing());
        Intent result = shadowOf(note).getResultIntent();
        // The result goes back as RESULT_OK whichever button was pressed; the action extra inside
        // it tells the reader what happened.
        shadowOf(reader).receiveResult(noteIntent, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void bookmarksBindsSharesDrawsAndNotesAPage() throws Exception {
        ICatalogItem item = SampleIssue.download();
        ActivityController<ReaderActivity> controller = SampleIssue.open(item);
        ReaderActivity reader = controller.get();
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // The first page on screen after opening is the cover, used as the page for every
        // bookmark, binder and note check below.
        IPage cover = reader.mCurrentPages.first;

        // bookmark and binder, with their toasts and the saved-items lists
        reader.findViewById(R.id.bookmarkButton).performClick();
        waitForToast(R.string.bookmark_added_msg);
        assertNotNull(issue.getBookmarkForPageId(SampleIssue.ISSUE_ID, cover.getId()));
        reader.findViewById(R.id.binderButton).performClick();
        waitForToast(R.string.binder_added_msg);
        assertTrue(issue.isPageBinded(SampleIssue.ISSUE_ID, cover.getId()));
        // The catalog lists are read after both toasts, so they reflect the bookmark and binder
        // saves.
        assertFalse(VPApplication.getInstance().getCatalogManager().getCatalog().getBookmarkedIssues().isEmpty());
        assertFalse(VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues().isEmpty());

        // a second tap removes the bookmark; a long press saves a titled one
        reader.findViewById(R.id.bookmarkButton).performClick();
        waitForToast(R.string.bookmark_removed_msg);
        assertNull(issue.getBookmarkForPageId(SampleIssue.ISSUE_ID, cover.getId()));
        // The long press starts the titled-bookmark screen instead of toggling; its intent is
        // built into a real activity so its own save button can be clicked.
        reader.findViewById(R.id.bookmarkButton).performLongClick();
        AddBookmarkTitleActivity titled = Robolectric.buildActivity(AddBookmarkTitleActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        ((EditText) titled.findViewById(R.id.title_edittext)).setText("Da rileggere");
        titled.findViewById(R.id.dialog_save_btn).performClick();
        assertNotNull(issue.getBookmarkForPageId(SampleIssue.ISSUE_ID, cover.getId()));

        // share the page image
        reader.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is handed over as a content URI, not as a file path.
        assertEquals("content", image.getScheme());

        // a marker stroke, saved
        PageView pageView = reader.getReader().getCurrentReaderView().getPageViewLeft();
        reader.findViewById(R.id.markerButton).performClick();
        assertEquals(Reader.Mode.DRAWING, reader.getReader().getMode());
        Reader view = reader.getReader();
        ReaderView current = view.getCurrentReaderView();
        // The stroke starts a quarter of the reader view's width from its left edge and halfway
        // down. For a 1000 by 800 view at 0,0 it goes from 250,400 to 330,420, so it lands on the
        // left page.
        float x = current.getLeft() + current.getWidth() / 4f;
        float y = current.getTop() + current.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 40, y + 10);
        touch(view, MotionEvent.ACTION_MOVE, x + 80, y + 20);
        touch(view, MotionEvent.ACTION_UP, x + 80, y + 20);
        // Down, two moves and up make a single stroke, so the page holds exactly one path.
        assertEquals(1, pageView.mPaths.size());
        reader.findViewById(R.id.save_marker_btn).performClick();
        assertEquals(Reader.Mode.VIEWING, reader.getReader().getMode());

        // a note, written and shown as a pin ready to be placed
        reader.findViewById(R.id.noteButton).performClick();
        Intent added = writeNote(reader, "Rileggere l'editoriale", R.id.note_save_btn);
        // A newly saved note comes back with the drag_note action, which makes the reader show its
        // pin ready to be placed.
        assertEquals("drag_note", added.getStringExtra("action"));
        assertTrue(notePin(pageView).isPreparedForDrag());

        // reopened: the stroke and the pin are there again
        controller.pause().stop().destroy();
        final ReaderActivity reopened = SampleIssue.open(item).get();
        pageView = reopened.getReader().getCurrentReaderView().getPageViewLeft();
        assertEquals(1, pageView.mPaths.size());
        assertEquals(1, notePins(pageView));

        // a tap on the pin edits the note; deleting it takes the pin away
        notePin(pageView).performClick();
        // The pin tap starts the note screen later on the main looper, so the test waits until an
        // activity start is queued.
        SampleIssue.waitFor(() -> shadowOf(reopened).peekNextStartedActivity() != null);
        // Empty text with the delete button sends the deletion result that removes the pin.
        writeNote(reopened, "", R.id.note_delete_btn);
        assertEquals(0, notePins(pageView));
        assertTrue(issue.getPunctualNotes(SampleIssue.ISSUE_ID, cover.getId()).isEmpty());
    }

    /**
     * In landscape a stroke started in the margin right of the spread draws on no page.
     */
    @Test
    @Config(qualifiers = "land")
    public void aStrokeBesideTheSpreadDrawsNothing() throws Exception {
        ReaderActivity reader = SampleIssue.open(SampleIssue.download()).get();
        // The test waits until the first page on screen reports position 2 before it reads the
        // spread's right page view.
        reader.gotoPage(1);
        SampleIssue.waitForPage(reader, 2);
        reader.findViewById(R.id.markerButton).performClick();
        Reader view = reader.getReader();
        ReaderView current = view.getCurrentReaderView();
        PageView right = current.getPageViewRight();
        // The stroke starts two pixels past the right page's right edge, shifted by the reader
        // view's left into the Reader's coordinates. With the view at 0 and the page ending at
        // 900, x is 902, and the stroke runs 80 pixels straight down.
        float x = current.getLeft() + right.getRight() + 2;
        float y = current.getTop() + current.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y + 40);
        touch(view, MotionEvent.ACTION_MOVE, x, y + 80);
        touch(view, MotionEvent.ACTION_UP, x, y + 80);
        assertTrue(right.mPaths.isEmpty());
    }

    /**
     * Paths drawn are kept only when saved: a cancel brings back the stored ones, a stroke can be
     * deleted by touching it, and "delete all" saved empties the page.
     */
    @Test
    public void pathsSaveAndRestore() throws Exception {
        ICatalogItem item = SampleIssue.download();
        final ReaderActivity reader = SampleIssue.open(item).get();
        reader.gotoPage(1);
        SampleIssue.waitForPage(reader, 2);
        PageView pageView = reader.getReader().getCurrentReaderView().getPageViewLeft();
        IPage page = pageView.mPdfPage.pageData;
        ApplicationUtilsDataSource store = ApplicationUtilsDataSource.getInstance();

        // The colour set here is the one later checked on the restored path.
        pageView.prepareDraw(0xFFFFFF00, 128, 12f);
        pageView.startDraw(10, 10);
        pageView.continueDraw(100, 10);
        pageView.stopDraw();
        // Saving with false drops the stroke just drawn, so nothing is kept on the page view.
        pageView.savePaths(false);
        assertTrue(pageView.mPaths.isEmpty());

        pageView.startDraw(10, 10);
        pageView.continueDraw(100, 10);
        pageView.stopDraw();
        pageView.startDraw(10, 200);
        pageView.continueDraw(100, 200);
        pageView.stopDraw();
        // Saving with true stores both strokes, two for this page in the data source.
        pageView.savePaths(true);
        assertEquals(2, store.getPaths(page.getIssueId(), page.getId()).size());

        // the stroke at y 200 is touched and deleted; the one at y 10 stays, at the same points
        pageView.deletePaths(new PointF(50, 205));
        pageView.savePaths(true);
        // A fresh PageView on the same PDF page is built to read the stored paths, so restored
        // reflects what was saved, not the view's memory.
        List<PageView.DrawnPath> restored = new PageView(reader, pageView.mPdfPage, reader.getReader()).mPaths;
        assertEquals(1, restored.size());
        assertEquals(0xFFFFFF00, restored.get(0).color);
        // The second point's x of the kept stroke must survive the round trip within 0.0001.
        assertEquals(pageView.mPaths.get(0).points.get(1).x, restored.get(0).points.get(1).x, 0.0001f);

        // After this call, saving with true leaves the store with no paths for the page.
        pageView.cancelPathsAndInvalidate();
        pageView.savePaths(true);
        assertTrue(store.getPaths(page.getIssueId(), page.getId()).isEmpty());
    }

    /**
     * The note screen's result: a new note of a page on screen gets its pin ready to be placed, one
     * of a page not on screen adds nothing, a deleted note loses its pin.
     */
    @Test
    public void noteResultHandling() throws Exception {
        ICatalogItem item = SampleIssue.download();
        ReaderActivity reader = SampleIssue.open(item).get();
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        PageView pageView = reader.getReader().getCurrentReaderView().getPageViewLeft();
        IPage cover = pageView.mPdfPage.pageData;
        // Index 3 is the fourth page of the four-page issue, which is not on screen while the
        // cover is shown.
        IPage last = issue.getPages(SampleIssue.ISSUE_ID).get(3);

        INote onScreen = new NoteWrapper(SampleIssue.ISSUE_ID, cover.getId(), SampleIssue.appId(), NoteType.PAGE,
                NoteContentType.TEXT, NoteDisplayMode.PUNCTUAL, "a", 0.5f, 0.5f);
        // The id saveNote returns is set on the wrapper so that the result intents below can name
        // the note.
        onScreen.setId(issue.saveNote(onScreen));
        INote elsewhere = new NoteWrapper(SampleIssue.ISSUE_ID, last.getId(), SampleIssue.appId(), NoteType.PAGE,
                NoteContentType.TEXT, NoteDisplayMode.PUNCTUAL, "b", 0.5f, 0.5f);
        elsewhere.setId(issue.saveNote(elsewhere));

        // A drag_note result for a note of a page not on screen adds no pin to the cover's page
        // view.
        noteResult(reader, new Intent().putExtra("action", "drag_note").putExtra("extraNoteId", elsewhere.getId()));
        assertEquals(0, notePins(pageView));

        noteResult(reader, new Intent().putExtra("action", "drag_note").putExtra("extraNoteId", onScreen.getId()));
        assertEquals(1, notePins(pageView));
        assertTrue(notePin(pageView).isPreparedForDrag());

        // The delete result also carries the page id as a long under object_id, beside the note
        // id.
        noteResult(reader, new Intent().putExtra("action", "delete_note").putExtra("extraNoteId", onScreen.getId())
                .putExtra("object_id", cover.getId().longValue()));
        assertEquals(0, notePins(pageView));
    }

    private static void drag(PageView pageView, int action, float x, float y, View pin) {
        // DragEvent is built through reflection and its private fields are set, because the test
        // must build the event itself. The page view must already have an OnDragListener set; it
        // is read from the view's listener info and called directly, without the framework's drag
        // dispatch.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mY", y);
        ReflectionHelpers.setField(event, "mLocalState", pin);
        View.OnDragListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(pageView, "mListenerInfo"), "mOnDragListener");
        listener.onDrag(pageView, event);
    }

    /**
     * A note pin, long-pressed and dropped elsewhere on its page, stays where it was dropped: the
     * note is saved there and the reader opened again lays the pin out there.
     */
    @Test
    public void aNotePinMovedByDragKeepsItsPlace() throws Exception {
        ICatalogItem item = SampleIssue.download();
        ActivityController<ReaderActivity> controller = SampleIssue.open(item);
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        IPage cover = controller.get().mCurrentPages.first;
        // The note is stored at 0.2, 0.2 before the reader is reopened, so the pin is laid out
        // from storage.
        INote note = new NoteWrapper(SampleIssue.ISSUE_ID, cover.getId(), SampleIssue.appId(), NoteType.PAGE,
                NoteContentType.TEXT, NoteDisplayMode.PUNCTUAL, "a", 0.2f, 0.2f);
        issue.saveNote(note);
        controller.pause().stop().destroy();
        ReaderActivity reader = SampleIssue.open(item).get();
        PageView pageView = reader.getReader().getCurrentReaderView().getPageViewLeft();
        final PunctualNoteView pin = notePin(pageView);

        pin.performLongClick();
        // The long press starts the drag and hides the pin; dropping it must make it visible
        // again.
        SampleIssue.waitFor(() -> pin.getVisibility() == View.INVISIBLE);
        float x = pageView.getWidth() * 0.6f;
        float y = pageView.getHeight() * 0.7f;
        drag(pageView, DragEvent.ACTION_DRAG_STARTED, 0, 0, pin);
        drag(pageView, DragEvent.ACTION_DROP, x, y, pin);
        drag(pageView, DragEvent.ACTION_DRAG_ENDED, x, y, pin);
        assertEquals(View.VISIBLE, pin.getVisibility());
        // The expected top-left corner is the drop point minus half the pin's size, using integer
        // halves. For a 1000-wide page and a 40-wide pin, x is 600, left is 580 and the saved x is
        // 0.58.
        float left = x - pin.getWidth() / 2;
        float top = y - pin.getHeight() / 2;
        INote saved = issue.getPunctualNotes(SampleIssue.ISSUE_ID, cover.getId()).get(0);
        assertEquals(left / pageView.getWidth(), saved.getX(), 0.0001f);
        assertEquals(top / pageView.getHeight(), saved.getY(), 0.0001f);

        reader = SampleIssue.open(item).get();
        pageView = reader.getReader().getCurrentReaderView().getPageViewLeft();
        // A reopened reader turns the stored fractions back into pixels, so a rounding difference
        // of one pixel is allowed.
        assertEquals((int) left, notePin(pageView).getLeft(), 1);
        assertEquals((int) top, notePin(pageView).getTop(), 1);
    }
}
