/*
 * Reads one article's ids, title, teaser, author and first page position from a row map kept by
 * reference. It also tags the article as an ARTICLE saved item.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.Map;

/**
 * An article row of the issue database. section_id is null for an article outside any section, and first_page is -1 where the query gives no page.
 */
public class ArticleWrapper implements IArticle {

  private Map<String,Object> _map;

  public ArticleWrapper(Map<String,Object> map) {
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
  public Long getSectionId() {
    return (Long)_map.get("section_id");
  }

  @Override
  public String getTitle() {
    return (String)_map.get("title");
  }

  @Override
  public String getTeaser() {
    return (String)_map.get("teaser");
  }

  @Override
  public String getAuthor() {
    return (String)_map.get("author");
  }

  @Override
  public int getFirstPage() {
    // Unboxes an Integer. A missing or null first_page throws NullPointerException, so every row
    // passed in must carry this column.
    return (Integer)_map.get("first_page");
  }

  @Override
  public SavedItemType getSavedItemType() {
    // A constant, not read from the row, so every article wrapper reports the ARTICLE kind.
    return SavedItemType.ARTICLE;
  }

  @Override
  public String toString() {
    // Prints the whole column map, so columns that have no getter show as well.
    return _map.toString();
  }
}
