/*
 * An extra row: its area and page, type, title, view mode, embedded flag, icon and JSON definition
 * text.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IExtra extends Wrapper {
  Long getAreaId();
  Long getPageId();
  String getExtraType();
  String getTitle();
  String getViewMode();
  boolean isEmbedded();
  String getIcon();
  String getDefinition();
}
