/*
 * A row that ties a product sku and a group sku to one issue, with a purchase flag.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPurchaseableProductRelease extends Wrapper {
  boolean isPurchase();
  String getPurchaseableProductSku();
  String getGroupSku();
  Long getIssueId();
}
