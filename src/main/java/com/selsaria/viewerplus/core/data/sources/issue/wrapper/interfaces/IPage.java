/*
 * A page row that is also a saved item: ids, position, label, width, height and preview flag.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPage extends Wrapper, ISavedItem {
  Long getId();
  Long getIssueId();
  int getPosition();
  String getLabel();
  float getWidth();
  float getHeight();
  boolean isPreview();
}
