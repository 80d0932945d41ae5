package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;

import java.util.Map;

/**
 * An area row of the issue database, joined with its extra content; extra_type is null for an area with no extra.
 */
public class AreaWrapper implements IArea {

  private Map<String,Object> _map;

  public AreaWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public Long getAreaId() {
    return (Long)_map.get("area_id");
  }

  @Override
  public Long getPageId() {
    return (Long)_map.get("page_id");
  }

  @Override
  public String getExtraType() {
    return (String)_map.get("extra_type");
  }
}
