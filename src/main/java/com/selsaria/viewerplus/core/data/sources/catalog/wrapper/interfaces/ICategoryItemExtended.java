/*
 * Adds to a tree node a settable issue list and per-locale item texts. addLocalizedItem fills
 * these texts and getLocalizedItem reads them back.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import java.util.List;

public interface ICategoryItemExtended extends ICategoryItem {
  List<? extends ICategoryItem> getIssues();
  void setIssues(List<? extends ICategoryItem> issues);
  String getLocale();
  String getNotLocalizedItem();
  String getLocalizedItem();
  String getLocalizedItem(String locale);
  void addLocalizedItem(String locale, String item);
}
