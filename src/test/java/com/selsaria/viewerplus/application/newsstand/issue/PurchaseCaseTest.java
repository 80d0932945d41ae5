/*
 * Checks that paid issue 2001 is in the STANDARD purchase case and that the first offer returned
 * for it covers 2001. It then calls purchaseIssue directly. A failed-purchase receiver registered
 * on the newsstand must report exactly that offer's SKU, and the issue must stay NOT_PURCHASED.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.PurchaseCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCaseTest {

    /** An issue with its own release is bought from the store; the store stand-in answers unpaid. */
    @Test
    public void purchaseCase() throws Exception {
        NewsstandRun run = new NewsstandRun();
        ICatalogItem paid = run.issue(2001L);
        assertEquals(PurchaseCase.STANDARD, run.catalog.getPurchaseCase(paid).first);
        assertTrue(run.catalog.getPurchaseCase(paid).second.get(0).getPurchaseIssueId().contains(2001L));

        // The receiver is registered before the purchase so its failure broadcast is caught. Each
        // reported SKU is appended, so comparing with a one-element list also fails on a missing
        // or repeated report.
        final List<String> failed = new ArrayList<>();
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                failed.add(sku);
            }
        }.registerReceiver(run.newsstand);
        new IssueActionsController().purchaseIssue(run.newsstand, null, run.appId, paid);
        run.rest();

        // getPurchaseCase is called again rather than kept, so this relies on it returning the
        // same first offer each time.
        assertEquals(Arrays.asList(run.catalog.getPurchaseCase(paid).second.get(0).getSku()), failed);
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, paid));
    }
}
