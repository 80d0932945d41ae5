package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;

import java.util.Map;

/**
 * A magazine edition row of the catalog database. toString gives the name, which the edition chooser lists.
 */
public class MagazineEditionWrapper implements IMagazineEdition {

  private Map<String,Object> _map;

  public MagazineEditionWrapper(Map<String,Object> map) {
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
  public String getMagazineId() {
    return (String)_map.get("magazine_id");
  }

  @Override
  public String getName() {
    return (String)_map.get("name");
  }

  @Override
  public String toString() {
    return getName();
  }
}
