/*
 * Presents a column-name map as an IHighlight with a type, reference id, issue id, app id and data
 * string. wrap converts query rows, and the second constructor builds a new row. Setters write
 * into the map that unwrap returns.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighLightWrapper implements IHighlight {
  private Map<String, Object> row;

  public static List<IHighlight> wrap(List<Map<String, Object>> r) {
    List<IHighlight> highlights = new ArrayList<>();
    for (Map<String, Object> map : r) {
      highlights.add(new HighLightWrapper(map));
    }
    return highlights;
  }

  public HighLightWrapper(HighlightType type, long referenceId, long issueId, String appId, String data) {
    row = new HashMap<>();
    // The type is stored as its string value and decoded by getType through highlightTypeValue.
    row.put("type", type.getValue());
    // referenceId is a camelCase key, unlike issue_id and app_id, so code reading the row must use
    // that exact spelling.
    row.put("referenceId", referenceId);
    row.put("issue_id", issueId);
    row.put("app_id", appId);
    row.put("data", data);
  }

  public HighLightWrapper(Map<String, Object> row) {
    this.row = row;
  }

  @Override
  public Map<String, Object> unwrap() {
    return row;
  }

  @Override
  public Long getId() {
    // Unlike the other wrappers, this reads the id as a Long; it is null for a row built by the
    // field constructor, which sets no id.
    return (Long) row.get("id");
  }

  @Override
  public Long getReferenceId() {
    return (Long) row.get("referenceId");
  }

  @Override
  public Long getIssueId() {
    return (Long) row.get("issue_id");
  }

  @Override
  public String getAppId() {
    return (String) row.get("app_id");
  }

  @Override
  public String getData() {
    return row.get("data") != null ? (String) row.get("data") : null;
  }

  @Override
  public void setData(String data) {
    row.put("data", data);
  }

  @Override
  public void setTimestamp(long timeInMillis) {

  }

  @Override
  public String getSynchId() {
    return (String)row.get("synchId");
  }

  @Override
  public void setSynchId(String synchId) {
    row.put("synchId", synchId);
  }

  @Override
  public String getUserId() {
    return (String)row.get("userId");
  }

  @Override
  public void setUserId(String userId) {
    row.put("userId", userId);
  }

  @Override
  public HighlightType getType() {
    return HighlightType.highlightTypeValue((String) row.get("type"));
  }
}
