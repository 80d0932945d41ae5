/*
 * A read view of a section: its id, its title and its first and last page positions.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface ISection {
  Long getSectionId();
  String getTitle();
  int getFirstPage();
  int getLastPage();
}
