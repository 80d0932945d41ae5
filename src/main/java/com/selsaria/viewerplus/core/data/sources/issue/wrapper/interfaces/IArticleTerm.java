/*
 * A search hit: the article id and the name of the term.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IArticleTerm extends Wrapper {
  Long getArticleId();
  String getName();
}
