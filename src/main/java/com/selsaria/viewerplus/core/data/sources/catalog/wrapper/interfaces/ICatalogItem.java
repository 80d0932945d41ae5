/*
 * One catalog issue, seen both as a purchasable item and as a row map. It exposes the issue's
 * identity, numbering, texts, publish and free flags, dates, cover URLs, release id, release rank
 * and edition id.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

import java.util.Date;

public interface ICatalogItem extends IPurchasableItem, Wrapper {
  /**
   * Boxed, so it can be null. Year, release id and release rank are primitive ints instead.
   */
  Long getId();
  String getIssueCode();
  String getMagazineId();
  int getYear();
  String getNumber();
  String getLabel();
  String getTeaser();
  String getLanguage();
  boolean isPublished();
  boolean isTest();
  boolean isFree();
  boolean hasSummary();
  boolean hasPreview();
  Date getReleaseDate();
  Date getLatestExport();
  String getMagazineName();
  String getPublisherName();
  String getCoverUrl();
  String getCoverSmallUrl();
  int getReleaseId();
  int getReleaseRank();
  String getMagazineEditionId();
}
