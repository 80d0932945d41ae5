/*
 * Lets callers buy, price and restore without knowing the store; startUp has to report success
 * before the other calls do work, at least in PlaystorePurchaseManager.
 */
package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.util.List;
import java.util.Map;

/**
 * One store's in-app billing: start-up, prices, purchase and restore.
 */
public interface IPurchaseManager {

	/**
	 * The callback receives whether setup succeeded, and isStartUpComplete reports the same result
	 * afterwards.
	 */
	void startUp(Context context, OnPurchaseManagerStartupFinished onStartUpFinished);

	boolean isStartUpComplete();

	void purchaseItem(Activity activity, IPurchasableItem item, int requestCode);

	void handleActivityResult(int requestCode, int resultCode, Intent data);

	void restoreTransactions(OnRestoreTransactionComplete callback);

	/**
	 * Fills the prices that getPrice, getPriceFloat and getAllPrices read; before it finishes,
	 * those prices are absent or zero.
	 */
	void populatePrices(List<? extends IPurchasableItem> items);

	String getPrice(IPurchasableItem item);

	float getPriceFloat(IPurchasableItem item);

	Map<String, String> getAllPrices();

	VPConfiguration.Store getStore();

	String getStorePrettyString();

	void onDestroy();
}
