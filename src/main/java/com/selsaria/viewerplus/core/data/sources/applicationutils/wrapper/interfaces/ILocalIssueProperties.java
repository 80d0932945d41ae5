/*
 * Per-issue downloaded, readable and previewed flags, held as Boolean objects. Each setter returns
 * the properties, so several changes can be chained before commit.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface ILocalIssueProperties extends Wrapper {
  Long getIssueId();
  Boolean isDownloaded();
  ILocalIssueProperties setDownloaded(Boolean downloaded);
  Boolean isReadable();
  ILocalIssueProperties setReadable(Boolean readable);
  Boolean isPreviewed();
  ILocalIssueProperties setPreviewed(Boolean previewed);
  void commit();
}
