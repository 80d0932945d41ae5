/*
 * Gives, for one issue, how many pages are shown at once in landscape and in portrait.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IIssueReaderProperties extends Wrapper {
  int getNumPagesLandscape();
  int getNumPagesPortrait();
}
