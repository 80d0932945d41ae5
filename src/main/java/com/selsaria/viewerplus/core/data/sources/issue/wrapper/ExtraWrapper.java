/*
 * Reads one extra's area, page, type, title, view mode, embedded flag, icon and definition text
 * from a row map kept by reference.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.Map;

/**
 * An extra content row of the issue database. Its type column is the extra type.
 */
public class ExtraWrapper implements IExtra {

  private Map<String,Object> _map;

  public ExtraWrapper(Map<String,Object> map) {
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
    // Reads the type column, whereas AreaWrapper reads extra_type, so rows for the two wrappers
    // use different column names.
    return (String)_map.get("type");
  }

  @Override
  public String getTitle() {
    return (String)_map.get("title");
  }

  @Override
  public String getViewMode() {
    return (String)_map.get("view_mode");
  }

  @Override
  public boolean isEmbedded() {
    // Unboxes a Boolean. A missing or null embedded throws NullPointerException, unlike the
    // Boolean.TRUE.equals reads in PageWrapper.
    return (Boolean)_map.get("embedded");
  }

  @Override
  public String getIcon() {
    return (String)_map.get("icon");
  }

  @Override
  public String getDefinition() {
    // Raw JSON text. ExtraDefinition is the shape it parses into.
    return (String)_map.get("definition");
  }
}
