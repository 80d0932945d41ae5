package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.Map;

/**
 * A catalog part under a label: the issues of the given magazines of one application id. Only the
 * application id and the magazine ids are read back; the label, the single magazine id, the three
 * flags and the properties are taken for the callers' sake and not kept.
 */
public class CatalogKey implements ICatalogKey {

  private String mAppId;
  private String[] mMagazineIds;

  public CatalogKey(String label, String appId, String magazineId, String[] magazineIds, boolean flag1, boolean flag2, boolean flag3, Map<String,String> properties) {
    mAppId = appId;
    mMagazineIds = magazineIds;
  }

  @Override
  public String getAppId() {
    return mAppId;
  }

  @Override
  public String[] getMagazineIds() {
    return mMagazineIds;
  }
}
