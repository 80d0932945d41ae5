/*
 * Two kiosk tests built on a NewsstandRun. The first trims the cached catalog's kiosk panels to
 * one, so the kiosk grid shows no category spinner. It then selects the refresh menu action and
 * waits until the catalog manager holds a different catalog object; after that the spinner must
 * exist and be shown. The second opens the kiosk home, fires the search menu item into
 * KioskSearchActivity and expects one result for "weekly". It then goes back home, opens
 * IssueSearchActivity from the action bar, and checks that the results grid narrows from 2 matches
 * for "2025" to 1 for "Settimana".
 */
package com.selsaria.viewerplus.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentKiosk;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.search.IssueSearchActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskSearchActivityTest {

    @Test
    public void kioskCategoryChooserFollowsACatalogRefresh() throws Exception {
        NewsstandRun run = new NewsstandRun();
        // the catalog on the device had one category; the one fetched again has two
        List<VPPanel> panels = ReflectionHelpers.getField(run.catalog, "kioskPanels");
        // Clearing the sublist from index 1 onward removes every panel but the first from the
        // backing list itself, so the catalog object now holds a single category.
        panels.subList(1, panels.size()).clear();

        FragmentKiosk kiosk = new FragmentKiosk();
        run.newsstand.showFragment(kiosk, "kiosk");
        run.rest();
        View grid = run.newsstand.findViewById(R.id.kiosk_grid);
        assertNull(grid.findViewById(R.id.category_spinner));

        MenuBuilder menu = new MenuBuilder(run.newsstand);
        // The options menu is inflated into a MenuBuilder by hand, so its items can be selected
        // without an action bar being drawn.
        kiosk.onCreateOptionsMenu(menu, run.newsstand.getMenuInflater());
        kiosk.onOptionsItemSelected(menu.findItem(R.id.action_refresh_newsstand));
        // the refresh ends once the catalog fetched again is in place
        for (int i = 0; i < 20 && VPApplication.getInstance().getCatalogManager().getCatalog() == run.catalog; i++) {
            run.rest();
        }
        // One more rest after the swap lets the grid rebuild for two categories before the spinner
        // is looked up.
        run.rest();
        View chooser = grid.findViewById(R.id.category_spinner);
        assertTrue(chooser != null && chooser.isShown());
    }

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
        // The search item is found by comparing titles with the menu_search string. Its action
        // starts KioskSearchActivity, which the following rest() returns.
        for (int i = 0; i < menu.size(); i++) {
            if (run.newsstand.getString(R.string.menu_search).equals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        KioskSearchActivity kioskSearch = (KioskSearchActivity) run.rest();
        // false sets the query without submitting it; one result must appear from the text alone
        // once the looper has run.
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
        // Typing into the field filters the grid with no submit: "2025" matches two issues, and
        // "Settimana" then leaves one.
        assertEquals(2, found.getAdapter().getCount());
        ((EditText) issueSearch.findViewById(R.id.issue_search_text)).setText("Settimana");
        assertEquals(1, found.getAdapter().getCount());
    }
}
