/*
 * Starts the app through NewsstandRun and checks what the newsstand's panels and cover pager show.
 * It checks how many issues the first panel holds, which card button each issue state brings up,
 * and whether the edition chooser is offered. It then opens the single-magazine screen for paid
 * issue 2001 and checks three things: its pager holds only that magazine's issue; confirming the
 * edition chooser swaps the subtitle and the listed issue's edition id; switching its own panel
 * spinner to the app tiles leaves one item in the pager.
 */
package com.selsaria.viewerplus.application.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentNewsstandPanelsTest {

    @Test
    public void panelsShowTheIssuesWithTheirStates() throws Exception {
        NewsstandRun run = new NewsstandRun();
        AppCompatSpinner panels = (AppCompatSpinner) run.newsstand.findViewById(R.id.category_spinner);
        SmartphoneCoverViewPager covers = (SmartphoneCoverViewPager) run.newsstand.findViewById(R.id.smartphone_cover_view);

        // the first panel shows every issue
        assertEquals(3, covers.getAdapter().getCount());

        // showIssue pages the shared pager to the issue and idles the looper before searching the
        // pager's children, so the returned card is already laid out. For free issue 1001 the
        // download button shows and purchase is gone, and for paid 2001 the reverse.
        MainIssueView free = run.showIssue(1001L);
        assertEquals(View.VISIBLE, free.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.purchase_button).getVisibility());
        MainIssueView paid = run.showIssue(2001L);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.purchase_button).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.download_button).getVisibility());

        // the main magazine has no editions: no edition chooser
        assertFalse(shadowOf(run.newsstand).getOptionsMenu().findItem(R.id.action_change_edition).isVisible());

        // the one-magazine screen, as the card menu opens it
        run.newsstand.showMonohead(null, run.appId, run.issue(2001L), null);
        // rest runs the phone until nothing is pending and returns the activity on top, so the
        // cast only holds if showMonohead started the one-magazine screen.
        KioskMonoheadActivity monohead = (KioskMonoheadActivity) run.rest();
        assertEquals("Zed Weekly", monohead.getSupportActionBar().getTitle().toString());
        SmartphoneCoverViewPager monoheadCovers = (SmartphoneCoverViewPager) monohead.findViewById(R.id.smartphone_cover_view);
        // it lists only its magazine's issues
        assertEquals(1, monoheadCovers.getAdapter().getCount());
        assertEquals(2001L, (long) ((SmartphoneIssuePagerAdapter) monoheadCovers.getAdapter()).getCatalogItem(0).getId());
        // Zed Weekly has an edition, so its chooser shows; choosing it shows that edition's issues
        MenuItem changeEdition = shadowOf(monohead).getOptionsMenu().findItem(R.id.action_change_edition);
        assertTrue(changeEdition.isVisible());
        // The menu click opens the chooser dialog, answerDialog taps its positive button, and
        // idling the main looper lets the work posted by that choice finish before the subtitle
        // and adapter are read.
        shadowOf(monohead).clickMenuItem(R.id.action_change_edition);
        run.answerDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zed Weekly Nord", monohead.getSupportActionBar().getSubtitle().toString());
        assertEquals("ZEDWEEK-NORD", ((SmartphoneIssuePagerAdapter) monoheadCovers.getAdapter()).getCatalogItem(0).getMagazineEditionId());
        assertEquals(1, monoheadCovers.getAdapter().getCount());
        // its copies of the panels keep the app tiles
        selectPanel((AppCompatSpinner) monohead.findViewById(R.id.category_spinner), "More apps");
        assertEquals(1, monoheadCovers.getAdapter().getCount());
    }

    /**
     * Selects the spinner entry whose toString equals the label. The loop does not stop at a
     * match, so with several matches the last one is selected, and with none the selection stays
     * as it was. The looper is idled afterwards so the selection's listener has run before the
     * caller reads the pager.
     */
    private static void selectPanel(AppCompatSpinner panels, String label) {
        for (int i = 0; i < panels.getAdapter().getCount(); i++) {
            if (panels.getAdapter().getItem(i).toString().equals(label)) {
                panels.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
