/*
 * Runs the same unpaid-store check for SamsungPurchaseManager, with a one-year subscription item.
 * Here start-up has reported success by the time startUp returns, so it needs no wait. Prices are
 * awaited through a PricingUpdatedReceiver broadcast rather than a single idle of the looper.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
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
public class SamsungPurchaseManagerTest {

	private static void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 500 && !flag[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(flag[0]);
	}

	@Test
	public void samsungStoreAnswersUnpaid() throws Exception {
		final IPurchasableItem subscription = new IPurchasableItem() {
			public String getSku() { return "group.zedit.sub.1y"; }
			public PurchasableItemType getPurchasableItemType() { return PurchasableItemType.SUBSCRIPTION; }
			public Values.ReceiptType getReceiptType() { return Values.ReceiptType.SUBSCRIPTION; }
		};
		new PhoneHost();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SamsungPurchaseManager pm = new SamsungPurchaseManager(activity.getApplicationContext());

		final boolean[] started = {false};
		pm.startUp(activity, success -> started[0] = success);
		// Checked right away, with no polling: the callback must already have run inside startUp.
		assertTrue(started[0]);

		final boolean[] priced = {false};
		// Registered before populatePrices so the pricing broadcast is caught; even after it
		// arrives the price is null.
		new PricingUpdatedReceiver() {
			@Override
			public void onPricingUpdated() {
				priced[0] = true;
			}
		}.registerReceiver(activity);
		pm.populatePrices(Collections.singletonList(subscription));
		waitFor(priced);
		assertNull(pm.getPrice(subscription));

		// purchaseItem offers no completion callback, so the test waits for the restore queued
		// after it instead.
		pm.purchaseItem(activity, subscription, 1000);
		final boolean[] restored = {false};
		pm.restoreTransactions(() -> restored[0] = true);
		waitFor(restored);
		// One more idle runs anything the restore posted before the receipt store is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
	}
}
