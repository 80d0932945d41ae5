/*
 * Reads an article id and a term name from a row map kept by reference.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;

import java.util.Map;

/**
 * A search term found in an article, from the terms database.
 */
public class ArticleTermWrapper implements IArticleTerm {

  private Map<String,Object> _map;

  public ArticleTermWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public Long getArticleId() {
    // Cast to Long. An article_id stored as Integer throws ClassCastException, and a missing one
    // reads as null.
    return (Long)_map.get("article_id");
  }

  @Override
  public String getName() {
    return (String)_map.get("name");
  }
}
