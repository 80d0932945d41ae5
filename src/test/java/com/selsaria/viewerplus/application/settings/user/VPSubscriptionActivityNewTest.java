/*
 * Walks from the newsstand's subscriptions action to the magazine chooser, picks one magazine's
 * row and checks the subscription screen it opens. row() finds a row by the text of its title
 * view, and works both on the RecyclerView and on the plain container of subscriptions. The
 * catalog's subscription for the same magazine is then looked up, so the purchase and catalog
 * managers can be asked about it: it has no price, and clicking its row leaves it unpaid.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The magazine chooser leads to the magazine's subscriptions; buying one ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class VPSubscriptionActivityNewTest {

    @Test
    public void chosenMagazineSubscriptionIsListedAndStaysUnpaid() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        run.newsstand.actionSubscriptions();
        Activity chooser = run.rest();
        assertTrue(chooser instanceof VPSelectMagazineSubscriptionActivity);
        RecyclerView magazines = (RecyclerView) chooser.findViewById(R.id.select_subscription_recyclerview);
        assertEquals(2, magazines.getAdapter().getItemCount());
        row(magazines, "Zed Weekly").performClick();

        Activity subscriptions = run.rest();
        assertTrue(subscriptions instanceof VPSubscriptionActivityNew);
        ViewGroup available = (ViewGroup) subscriptions.findViewById(R.id.subscriptions_available_container);
        assertEquals(1, available.getChildCount());
        View weekly = row(available, "Zed Weekly - 1 anno");

        ISubscription sub = null;
        // The loop keeps the last match; if no subscription has magazine ZEDWEEK, sub stays null
        // and the getSku call below throws NullPointerException.
        for (ISubscription s : run.catalog.getSubscriptions(run.appId)) {
            if (s.getMagazine().equals("ZEDWEEK")) {
                sub = s;
            }
        }
        // the store stand-in has no price for it
        assertNull(app.getPurchaseManager().getPrice(sub));

        // With no price, the click is expected to leave the user on the same subscription screen
        // without a purchase.
        weekly.performClick();
        assertTrue(run.rest() instanceof VPSubscriptionActivityNew);
        assertFalse(app.getCatalogManager().isPurchased(sub.getSku()));
    }

    /**
     * Scans direct children only and returns the first whose R.id.title TextView shows exactly the
     * title; children without that view are skipped, and no match fails the test with an
     * AssertionError.
     */
    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
