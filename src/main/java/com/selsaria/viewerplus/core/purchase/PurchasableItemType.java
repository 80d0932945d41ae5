package com.selsaria.viewerplus.core.purchase;

/**
 * Kind of store product.
 */
public enum PurchasableItemType {
	NOT_CONSUMABLE, SUBSCRIPTION
}
