package com.selsaria.viewerplus.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentKiosk;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.search.IssueSearchActivity;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskSearchActivityTest {

    @Test
    public void kioskGridAndSearches() throws Exception {
        NewsstandRun run = new NewsstandRun();

        // the kiosk home: category grid under the carousel, search in its action bar
        FragmentKiosk kiosk = new FragmentKiosk();
        run.newsstand.showFragment(kiosk, "kiosk");
        run.rest();
        VPHeaderAbsView grid = (VPHeaderAbsView) run.newsstand.findViewById(R.id.kiosk_grid);
        assertTrue(grid.getChildCount() > 0);
        MenuBuilder menu = new MenuBuilder(run.newsstand);
        kiosk.onCreateOptionsMenu(menu, run.newsstand.getMenuInflater());
        for (int i = 0; i < menu.size(); i++) {
            if (run.newsstand.getString(R.string.menu_search).equals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        KioskSearchActivity kioskSearch = (KioskSearchActivity) run.rest();
        kioskSearch.getSearchView().setQuery("weekly", false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = (RecyclerView) kioskSearch.findViewById(R.id.kiosk_recycler_view_search_result);
        assertEquals(1, results.getAdapter().getItemCount());

        // issue search by label, from the panels newsstand's action bar
        kioskSearch.onBackPressed();
        run.rest();
        run.newsstand.actionHome();
        run.rest();
        shadowOf(run.newsstand).clickMenuItem(R.id.action_search_issues);
        IssueSearchActivity issueSearch = (IssueSearchActivity) run.rest();
        ((EditText) issueSearch.findViewById(R.id.issue_search_text)).setText("2025");
        GridView found = (GridView) issueSearch.findViewById(R.id.results_grid);
        assertEquals(2, found.getAdapter().getCount());
        ((EditText) issueSearch.findViewById(R.id.issue_search_text)).setText("Settimana");
        assertEquals(1, found.getAdapter().getCount());
    }
}
