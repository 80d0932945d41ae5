/*
 * Tracks three per-issue flags, downloaded, readable and previewed, in a row map. Setters only
 * change the map and return this so calls can be chained. commit then passes the wrapper to
 * ApplicationUtilsDataSource.insertOrUpdateLocalIssueProperties to store it. A chain such as
 * setDownloaded(true).setReadable(true).commit() writes both flags in one call.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalIssuePropertiesWrapper implements ILocalIssueProperties {

  private Map<String,Object> row;

  public static List<ILocalIssueProperties> wrap(List<Map<String,Object>> map) {
    List<ILocalIssueProperties> ret = new ArrayList<>();
    for(Map<String,Object> val : map) {
      ret.add(new LocalIssuePropertiesWrapper(val));
    }
    return ret;
  }

  public LocalIssuePropertiesWrapper(Map<String,Object> row) {
    this.row = row;
  }

  /**
   * A new row starts with all three flags false, so the getters return false, not null, until a
   * setter runs.
   */
  public LocalIssuePropertiesWrapper(Long issue_id) {
    this.row = new HashMap<>();
    this.row.put("issue_id", issue_id);
    this.row.put("downloaded", false);
    this.row.put("readable", false);
    this.row.put("previewed", false);
  }

  @Override
  public Long getIssueId() {
    return (Long)this.row.get("issue_id");
  }

  @Override
  public Boolean isDownloaded() {
    // The value is cast directly, so the stored value must be a Boolean; a row map lacking the key
    // yields null.
    return (Boolean)this.row.get("downloaded");
  }

  @Override
  public ILocalIssueProperties setDownloaded(Boolean downloaded) {
    this.row.put("downloaded", downloaded);
    return this;
  }

  @Override
  public Boolean isReadable() {
    return (Boolean)this.row.get("readable");
  }

  @Override
  public ILocalIssueProperties setReadable(Boolean readable) {
    this.row.put("readable", readable);
    return this;
  }

  @Override
  public Boolean isPreviewed() {
    return (Boolean)this.row.get("previewed");
  }

  @Override
  public ILocalIssueProperties setPreviewed(Boolean previewed) {
    this.row.put("previewed", previewed);
    return this;
  }

  @Override
  public void commit() {
    ApplicationUtilsDataSource.getInstance().insertOrUpdateLocalIssueProperties(this);
  }

  @Override
  public Map<String, Object> unwrap() {
    return this.row;
  }
}
