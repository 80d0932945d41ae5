/*
 * Called once IPurchaseManager.restoreTransactions has finished its background work.
 */
package com.selsaria.viewerplus.core.purchase.callback;

public interface OnRestoreTransactionComplete {

	void onRestoreTransactionComplete();
}
