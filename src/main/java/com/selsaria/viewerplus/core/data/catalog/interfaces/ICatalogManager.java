/*
 * Contract for fetching and holding the catalog, delivered to a listener, with checks of whether
 * it is fetched and of purchases by SKU.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import java.util.Map;

public interface ICatalogManager {
  void fetchCatalog(CatalogFetchCompleteListener listener);
  boolean isCatalogFetched();
  ICatalogNew getCatalog();
  String getCurrentAppId();
  boolean isPurchased(String sku);
  Object getPublisherPurchaseData(String sku);
  void populatePublisherPurchases(Map<String, Object> publisherPurchases);
  void requestDescriptor(ICatalogItem item);
}
