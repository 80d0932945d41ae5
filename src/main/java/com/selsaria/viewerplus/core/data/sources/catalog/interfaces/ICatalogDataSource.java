/*
 * Declares the queries that read an application's catalog: issues (all, archived, per magazine, by
 * release, id, sku, issue code or property), magazines with their editions and supplements,
 * subscriptions and product releases per store, issue properties, languages, sku aliases and the
 * category tree. Every method except getIssueIds takes the application id as its first argument.
 * Results are lists or maps of the wrapper interfaces of this package. getIssueProperties is the
 * one exception and returns raw row maps instead.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import java.util.List;
import java.util.Map;

public interface ICatalogDataSource {
  List<ICatalogItem> getIssues(String appId);
  List<ICatalogItem> getArchiveIssues(String appId);
  Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId);
  List<ICatalogItem> getIssues(String appId, String[] magazineIds);
  List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);
  ICatalogItem getIssue(String appId, Object id);
  ICatalogItem getIssueWithSku(String appId, Object sku);
  List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue);
  List<IMagazine> getMagazines(String appId);
  List<ISubscription> getSubscriptions(String appId, String store);
  /**
   * Returns raw rows. IssuePropertiesWrapper.toMapProperties turns them into one name-to-value map
   * by reading the name and value keys of each row.
   */
  List<Map<String, Object>> getIssueProperties(String appId, Long issueId);
  Map<Long, Map<String, String>> getAllIssuesProperties(String appId);
  List<String> getIssueLanguages(String appId);
  /**
   * Each key maps to a list of products, so one key can stand for several products.
   */
  Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);
  List<IPurchaseableProductRelease> getPurchaseableProductRelease(String appId, String[] store);
  IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId);
  List<Long> getIssueIds();
  ICatalogItem getIssueWithIssueCode(String appId, String issueCode);
  List<ICategoryItem> getCategoryTree(String appId, String language);
  ICategoryItemExtended getCategoryTreeMultilevel(String appId, String language);
  Map<String, IMagazineEdition> getMagazineEditions(String appId);
  Map<String, List<String>> getMagazineSupplements(String appId);
}
