/*
 * Ties a product sku and a group sku to one issue id with a purchase flag, read from a row map
 * kept by reference.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;

import java.util.Map;

/**
 * A purchaseable product release row of the catalog database; the skus are lower-cased by the data source.
 */
public class PurchasableProductReleaseWrapper implements IPurchaseableProductRelease {

  private Map<String,Object> _map;

  public PurchasableProductReleaseWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public boolean isPurchase() {
    // Only Boolean.TRUE counts. A missing key, a null or a non-Boolean value such as Integer 1 all
    // read as false.
    return Boolean.TRUE.equals(_map.get("purchase"));
  }

  @Override
  public String getPurchaseableProductSku() {
    return (String)_map.get("purchaseable_product_sku");
  }

  @Override
  public String getGroupSku() {
    return (String)_map.get("group_sku");
  }

  @Override
  public Long getIssueId() {
    // Cast to Long, so the row must store issue_id as Long. An Integer value throws
    // ClassCastException.
    return (Long)_map.get("issue_id");
  }
}
