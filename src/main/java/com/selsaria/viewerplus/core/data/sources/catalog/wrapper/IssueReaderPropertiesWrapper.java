/*
 * Reads the number of pages shown in landscape and in portrait from a row map. The map is kept by
 * reference, so later changes to it show through the getters.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;

import java.util.Map;

/**
 * Reader properties of one issue: page directions and pages shown per orientation.
 */
public class IssueReaderPropertiesWrapper implements IIssueReaderProperties {

  private Map<String,Object> _map;

  public IssueReaderPropertiesWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public int getNumPagesLandscape() {
    // Unboxes an Integer. A missing landscape_pages throws NullPointerException, and a value
    // stored as Long throws ClassCastException.
    return (Integer)_map.get("landscape_pages");
  }

  @Override
  public int getNumPagesPortrait() {
    return (Integer)_map.get("portrait_pages");
  }
}
