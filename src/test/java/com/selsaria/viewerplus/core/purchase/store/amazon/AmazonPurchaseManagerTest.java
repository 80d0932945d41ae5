/*
 * Starts an AmazonPurchaseManager on a phone host and checks that a store which returns no price
 * and makes no sale leaves no receipt data stored. waitFor polls a one-element flag set from a
 * callback and idles the main looper between short sleeps. It waits at most about five seconds and
 * fails the test if the flag is still false.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest {

	/**
	 * 500 rounds with a 10 ms sleep give about five seconds; the loop ends early once a callback
	 * sets the flag.
	 */
	private static void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 500 && !flag[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(flag[0]);
	}

	@Test
	public void amazonStoreAnswersUnpaid() throws Exception {
		// A non-consumable issue with its own SKU and receipt type, used for the price request,
		// the purchase and the restore below.
		final IPurchasableItem issue = new IPurchasableItem() {
			public String getSku() { return "zedit.issue.1"; }
			public PurchasableItemType getPurchasableItemType() { return PurchasableItemType.NOT_CONSUMABLE; }
			public Values.ReceiptType getReceiptType() { return Values.ReceiptType.ISSUE; }
		};
		new PhoneHost();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AmazonPurchaseManager pm = new AmazonPurchaseManager(activity.getApplicationContext());

		final boolean[] started = {false};
		// The flag takes the success value passed to the callback, so waitFor passes only if the
		// start-up succeeds.
		pm.startUp(activity, success -> started[0] = success);
		waitFor(started);

		pm.populatePrices(Collections.singletonList(issue));
		shadowOf(Looper.getMainLooper()).idle();
		// No price comes back for the SKU, so after the looper has run the price is still null.
		assertNull(pm.getPrice(issue));

		// the purchase goes before the restore on the same pool; the restore's end shows both done
		pm.purchaseItem(activity, issue, 1000);
		final boolean[] restored = {false};
		pm.restoreTransactions(() -> restored[0] = true);
		waitFor(restored);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is stored for sending as a receipt, so neither the purchase nor the restore
		// produced a paid transaction.
		assertFalse(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
	}
}
