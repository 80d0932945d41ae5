/*
 * Declares the reads over one issue's descriptor: pages, areas, sections, articles, extras and
 * search-term hits. Every method takes the issue id first, typed Object. Areas, extras and
 * articles come both as lists for one page, section or position and as maps that group the whole
 * issue, so a caller can load one page or the whole issue in a single call.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import java.util.List;
import java.util.Map;

public interface IIssueDataSource {
  List<IPage> getPages(Object issueId);
  List<IArea> getAreas(Object issueId, Object pageId);
  IArea getArea(Object issueId, Object areaId);
  Map<Long, List<IArea>> getAreas(Object issueId);
  List<ISection> getSections(Object issueId);
  List<IPage> getPages(Object issueId, Object articleId);
  List<IArticle> getArticles(Object issueId, Object sectionId);
  List<IExtra> getExtras(Object issueId, Object pageId);
  /**
   * Returns page hits for the given terms as rows that carry only a page id. getArticleTerms does
   * the same for articles.
   */
  List<IPageTerm> getPageTerms(Object issueId, List<String> terms);
  List<IArticleTerm> getArticleTerms(Object issueId, List<String> terms);
  IExtra getExtra(Object issueId, Object area_id, Object pageId);
  List<IArticle> getArticles(Object issueId);
  IPage getPage(Object issueId, Object pageId);
  List<IArticle> getArticles(Object issueId, int pagePosition);
  Map<Integer, List<IArticle>> getArticlesIndexedByPagePosition(Object issueId);
  IArticle getArticle(Object issueId, Object articleId);
  Map<Long, List<IExtra>> getExtras(Object issueId);
}
