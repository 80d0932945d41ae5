/*
 * Reads a magazine's string id and name from a row map kept by reference. A missing key reads as
 * null, and a value that is not a String throws ClassCastException.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;

import java.util.Map;

/**
 * A magazine row of the catalog database.
 */
public class MagazineWrapper implements IMagazine {

  private Map<String,Object> _map;

  public MagazineWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public String getId() {
    return (String)_map.get("id");
  }

  @Override
  public String getName() {
    return (String)_map.get("name");
  }
}
