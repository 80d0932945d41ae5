package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;

import java.util.Map;

/**
 * A purchaseable product row of the catalog database; content_sku is lower-cased by the data source.
 */
public class PurchasableProductWrapper implements IPurchaseableProduct {

  private Map<String,Object> _map;

  public PurchasableProductWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }
}
