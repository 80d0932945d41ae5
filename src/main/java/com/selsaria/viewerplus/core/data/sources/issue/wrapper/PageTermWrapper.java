package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.Map;

/**
 * A search term found on a page, from the terms database.
 */
public class PageTermWrapper implements IPageTerm {

  private Map<String,Object> _map;

  public PageTermWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public Long getPageId() {
    return (Long)_map.get("page_id");
  }
}
