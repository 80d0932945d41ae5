/*
 * Reads one page's ids, position, label, size and preview flag from a row map kept by reference.
 * It also tags the page as a PAGE saved item.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.Map;

/**
 * A page row of the issue database. preview is absent when the page comes from getPage, and reads as false then.
 */
public class PageWrapper implements IPage {

  private Map<String,Object> _map;

  public PageWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public Long getId() {
    return (Long)_map.get("id");
  }

  @Override
  public Long getIssueId() {
    return (Long)_map.get("issue_id");
  }

  @Override
  public int getPosition() {
    // Unboxes an Integer. A missing position throws NullPointerException.
    return (Integer)_map.get("position");
  }

  @Override
  public String getLabel() {
    return (String)_map.get("label");
  }

  @Override
  public float getWidth() {
    // Cast to Float. A width stored as Double throws ClassCastException, and a missing one throws
    // NullPointerException on unboxing.
    return (Float)_map.get("width");
  }

  @Override
  public float getHeight() {
    return (Float)_map.get("height");
  }

  @Override
  public boolean isPreview() {
    // A non-Boolean value such as Integer 1 also reads as false.
    return Boolean.TRUE.equals(_map.get("preview"));
  }

  @Override
  public SavedItemType getSavedItemType() {
    // A constant, so every page wrapper reports the PAGE kind whatever the row holds.
    return SavedItemType.PAGE;
  }
}
