/*
 * Downloads issue 1001, loads it through the issue manager and saves four kinds of item on its
 * third page. These are a bookmark, a binder entry, a text note, and a drawn path written straight
 * to the data source. The bookmark, binder, highlights and notes panels of the newsstand must each
 * list that page. Tapping the first row of the last panel shown must open the reader class at page
 * position 2.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SavedItemsViewGroupTest {

    @Test
    public void savedPagesAreListedAndOpenTheIssueThere() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.tap(run.showIssue(1001L), R.id.download_button);
        run.rest();

        // page 3 bookmarked, put in the binder, drawn on and noted, as the reader saves them in
        // the issue it opened
        VPApplication.getInstance().getIssueManager().fetchIssue(run.appId, run.issue(1001L), new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
            }
        });
        run.rest();
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // Index 2 of the page list is the third page: the panels label it "Page 3", while the
        // reader is opened with the zero-based position 2.
        IPage page = issue.getPages(1001L).get(2);
        issue.saveBookmark(new BookmarkWrapper(run.appId, 1001L, page.getId(), BookmarkType.PAGE, null));
        issue.bindPage(1001L, page);
        issue.saveNote(new NoteWrapper(1001L, page.getId(), run.appId, NoteType.PAGE, NoteContentType.TEXT,
                NoteDisplayMode.PUNCTUAL, "da rileggere", 0.5f, 0.5f));
        // The path is built as the map of fields PathWrapper reads. The points string holds two
        // x,y pairs separated by a semicolon.
        Map<String, Object> path = new HashMap<String, Object>();
        path.put("issue_id", 1001L);
        path.put("page_id", page.getId());
        path.put("app_id", run.appId);
        path.put("sequence_number", 0);
        path.put("color", 0xffff0000);
        path.put("alpha", 128);
        path.put("thickness", 4f);
        path.put("points", "10,10;50,50");
        ApplicationUtilsDataSource.getInstance().addPath(new PathWrapper(path));

        run.newsstand.actionBookmark();
        assertListsPage3(run);
        run.newsstand.actionBinder();
        assertListsPage3(run);
        run.newsstand.actionHighlights();
        assertListsPage3(run);
        run.newsstand.actionNotes();
        assertListsPage3(run);

        // The click goes to the label's parent view of the first visible row, and rest returns the
        // activity it starts.
        ListView rows = (ListView) run.newsstand.findViewById(R.id.saved_items_list);
        ((View) rows.getChildAt(0).findViewById(R.id.saved_item_label).getParent()).performClick();
        Activity reader = run.rest();
        assertEquals(VPApplication.getInstance().getVPClassLoader().getReaderActivityClass(), reader.getClass());
        // The extra falls back to -1 when absent, so a missing position also fails this check.
        assertEquals(2, reader.getIntent().getIntExtra("pagePosition", -1));
    }

    /**
     * rest runs first so the panel chosen by the preceding action has loaded. The expected text
     * joins the magazine title, the issue title and the page label with line breaks, as
     * screenTexts reports them.
     */
    private void assertListsPage3(NewsstandRun run) {
        run.rest();
        String texts = PhoneHost.screenTexts(run.newsstand);
        assertTrue(texts, texts.contains("Zed Magazine\nOttobre 2025\nPage 3"));
    }
}
