package com.selsaria.viewerplus.core.data.catalog.interfaces;

import java.io.Serializable;

/**
 * Names a part of the catalog: the application id and the magazines it lists. It travels as the
 * "key" intent extra.
 */
public interface ICatalogKey extends Serializable {
  String getAppId();
  String[] getMagazineIds();
}
