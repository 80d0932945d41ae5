/*
 * An article row that is also a saved item, exposing its ids, texts and first page position.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IArticle extends Wrapper, ISavedItem {
  Long getId();
  Long getIssueId();
  Long getSectionId();
  String getTitle();
  String getTeaser();
  String getAuthor();
  int getFirstPage();
}
