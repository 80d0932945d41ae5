package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * Kind of a saved item listed in the saved items screens.
 */
public enum SavedItemType {
  PAGE,
  ARTICLE,
  NOTE,
  SCREEN_CAPTURE
}
