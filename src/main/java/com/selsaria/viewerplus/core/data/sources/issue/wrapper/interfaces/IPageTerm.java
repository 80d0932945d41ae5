/*
 * A search hit that carries only the id of the matching page.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPageTerm extends Wrapper {
  Long getPageId();
}
