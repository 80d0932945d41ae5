/*
 * A purchasable subscription offer with an app name, magazine, store and active flag. Its duration
 * is given as a count plus a unit.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

public interface ISubscription extends IPurchasableItem {
  String getAppName();
  int getDuration();
  String getDurationUnit();
  String getMagazine();
  String getName();
  boolean isActive();
  String getStore();
}
