/*
 * Receives the outcome of IPurchaseManager.startUp, true on success.
 */
package com.selsaria.viewerplus.core.purchase.callback;

public interface OnPurchaseManagerStartupFinished {

	void onStartupFinished(boolean success);
}
