/*
 * Downloads issue 1001 from its card, opens the newsstand's archive and checks that the list holds
 * a year header followed by the issue. A second test checks that deleting it through the cover's
 * popup menu and the confirm dialog leaves the empty-content view. It also checks that the list is
 * rebuilt after a visit to the notes screen.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FragmentArchiveTest {

    @Test
    public void archiveListsTheOwnedIssueByYearAndDeletesIt() throws Exception {
        NewsstandRun run = new NewsstandRun();
        // rest lets the download finish before the archive is opened, so the issue is owned and
        // listed.
        run.tap(run.showIssue(1001L), R.id.download_button);
        run.rest();

        run.newsstand.actionArchive();
        run.rest();
        RecyclerView archive = (RecyclerView) run.newsstand.findViewById(R.id.recycler_view);
        // the year, then its issue
        assertEquals(2, archive.getAdapter().getItemCount());
        String texts = PhoneHost.screenTexts(run.newsstand);
        assertTrue(texts, texts.contains("2025\nDownloaded\nOttobre 2025"));

        // Position 1 is the issue row, because position 0 is the year header. Clicking its cover
        // opens a popup menu, and the delete entry is invoked straight through the listener
        // Robolectric recorded for that menu, then confirmed in the dialog.
        archive.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_purchased_issue_cover).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_action));
        run.answerDialog(DialogInterface.BUTTON_POSITIVE);
        run.rest();

        assertEquals(View.VISIBLE, run.newsstand.findViewById(R.id.container_no_content_items).getVisibility());
    }

    @Test
    public void archiveListsTheOwnedIssueAgainWhenTheUserComesBackToIt() throws Exception {
        NewsstandRun run = new NewsstandRun();
        run.tap(run.showIssue(1001L), R.id.download_button);
        run.rest();
        run.newsstand.actionArchive();
        run.rest();

        // to the notes and back
        run.newsstand.actionNotes();
        run.rest();
        // Back from the notes returns to the archive inside the same newsstand activity, so the
        // recycler view is looked up again after rest.
        run.newsstand.onBackPressed();
        run.rest();
        RecyclerView archive = (RecyclerView) run.newsstand.findViewById(R.id.recycler_view);
        // the year, then its issue
        assertEquals(2, archive.getAdapter().getItemCount());
    }
}
