package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.HashMap;
import java.util.Map;

/**
 * A section of the issue with the positions of its first and last page. The slider also builds
 * its own sections with the setters.
 */
public class SectionWrapper implements ISection {

  private Map<String,Object> _map;

  public SectionWrapper() {
    this(new HashMap<String,Object>());
  }

  public SectionWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Long getSectionId() {
    return (Long)_map.get("section_id");
  }

  public void setSectionId(Long sectionId) {
    _map.put("section_id", sectionId);
  }

  @Override
  public String getTitle() {
    return (String)_map.get("section_title");
  }

  public void setTitle(String title) {
    _map.put("section_title", title);
  }

  @Override
  public int getFirstPage() {
    return (Integer)_map.get("first_page");
  }

  public void setFirstPage(int firstPage) {
    _map.put("first_page", firstPage);
  }

  @Override
  public int getLastPage() {
    return (Integer)_map.get("last_page");
  }

  public void setLastPage(int lastPage) {
    _map.put("last_page", lastPage);
  }
}
