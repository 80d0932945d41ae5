/*
 * A stored highlight whose data string is its only settable field. getType and getReferenceId give
 * the kind and the id of what it marks.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IHighlight extends Synchronizable, Wrapper {
  Long getId();
  Long getReferenceId();
  Long getIssueId();
  String getAppId();
  String getData();
  void setData(String data);
  HighlightType getType();
}
