/*
 * Exposes a link from a parent magazine id to a supplement magazine id, read from a row map kept
 * by reference. Both ids are cast to String, and a missing key reads as null.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineSupplement;

import java.util.Map;

/**
 * A magazine supplement row of the catalog database.
 */
public class MagazineSupplementWrapper implements IMagazineSupplement {

  private Map<String,Object> _map;

  public MagazineSupplementWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public String getParentMagazineId() {
    return (String)_map.get("parent_magazine_id");
  }

  @Override
  public String getSupplementMagazineId() {
    return (String)_map.get("supplement_magazine_id");
  }
}
