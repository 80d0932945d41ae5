/*
 * Takes the purchase manager the application built, checks that it is a PlaystorePurchaseManager,
 * and runs start-up, pricing, a purchase and a restore against a store that answers unpaid. Unlike
 * the other store tests, the failed purchase is seen directly through a
 * SinglePurchaseFailedReceiver, which records the SKU it reports. Each step must leave no receipt
 * data stored.
 */
package com.selsaria.viewerplus.core.purchase.store.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaystorePurchaseManagerTest {

	/**
	 * Up to 500 rounds of looper idle plus a 10 ms sleep, about five seconds; the assert fails the
	 * test if the callback never set the flag.
	 */
	private static void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 500 && !flag[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(flag[0]);
	}

	@Test
	public void playStoreAnswersUnpaid() throws Exception {
		final IPurchasableItem issue = new IPurchasableItem() {
			public String getSku() { return "zedit.issue.1"; }
			public PurchasableItemType getPurchasableItemType() { return PurchasableItemType.NOT_CONSUMABLE; }
			public Values.ReceiptType getReceiptType() { return Values.ReceiptType.ISSUE; }
		};
		new PhoneHost();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IPurchaseManager pm = VPApplication.getInstance().getPurchaseManager();
		assertTrue(pm instanceof PlaystorePurchaseManager);

		final boolean[] started = {false};
		// The flag takes the success value passed to the callback, so waitFor passes only if the
		// start-up succeeds.
		pm.startUp(activity, success -> started[0] = success);
		waitFor(started);

		pm.populatePrices(Collections.singletonList(issue));
		shadowOf(Looper.getMainLooper()).idle();
		// One idle of the looper is enough for the price request to finish, and no price comes
		// back.
		assertNull(pm.getPrice(issue));

		final String[] failedSku = {null};
		final boolean[] failed = {false};
		// The receiver is registered before purchaseItem, so the failure broadcast is not missed.
		new SinglePurchaseFailedReceiver() {
			@Override
			public void onSinglePurchaseFailed(String sku) {
				failedSku[0] = sku;
				failed[0] = true;
			}
		}.registerReceiver(activity);
		pm.purchaseItem(activity, issue, 1000);
		waitFor(failed);
		// The failure must name the same SKU that was bought, and it leaves no receipt to send.
		assertEquals(issue.getSku(), failedSku[0]);
		assertFalse(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());

		final boolean[] restored = {false};
		pm.restoreTransactions(() -> restored[0] = true);
		waitFor(restored);
		// The restore after the failure likewise finds nothing paid to store.
		assertFalse(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
	}
}
