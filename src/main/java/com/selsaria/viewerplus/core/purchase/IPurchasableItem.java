package com.selsaria.viewerplus.core.purchase;

import com.selsaria.viewerplus.core.data.ws.Values;

/**
 * Anything sold through a store: an issue, a release (bundle) or a subscription.
 */
public interface IPurchasableItem {

	String getSku();

	PurchasableItemType getPurchasableItemType();

	Values.ReceiptType getReceiptType();
}
