package com.selsaria.viewerplus.core.purchase;

/**
 * How an issue can be bought (see CatalogNew).
 */
public enum PurchaseCase {
	STANDARD, MULTIPLE_PURCHASE, NEED_PURCHASE, NO_RELEASE
}
