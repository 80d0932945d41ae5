/*
 * Exposes a map of column values as an IDigitest, storing an issue, page, area and object id with
 * a report and a result; wrap turns a list of rows into wrappers. Setters write into the same map
 * that unwrap returns, so changes show up in whatever persists it. Items sort by timestamp through
 * compareTo, and getObject resolves the item to its area through IssueDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigitestWrapper implements IDigitest {
  private Map<String,Object> _map;

  public static List<IDigitest> wrap(List<Map<String,Object>> r) {
    List<IDigitest> notes = new ArrayList<>();
    for (Map<String,Object> map : r) {
      notes.add(new DigitestWrapper(map));
    }
    return notes;
  }

  public DigitestWrapper(long issueId,long pageId, long areaId, long articleId, String appId, String report, String result) {
    _map = new HashMap<>();
    _map.put("issue_id", issueId);
    _map.put("page_id", pageId);
    _map.put("area_id", areaId);
    // The articleId argument is stored under obj_id, so getObjectId returns it.
    _map.put("obj_id", articleId);
    _map.put("app_id", appId);
    _map.put("report", report);
    _map.put("result", result);

  }

  public DigitestWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public int getId() {
    // -1 means the row has no id yet; a stored id must be an Integer for the unboxing cast.
    return _map.get("id") == null ? -1 : (int)_map.get("id");
  }

  @Override
  public Long getIssueId() {
    return (Long)_map.get("issue_id");
  }

  @Override
  public Long getPageId() {
    return (Long)_map.get("page_id");
  }

  @Override
  public Long getAreaId() {
    return (Long)_map.get("area_id");
  }

  @Override
  public Long getObjectId() {
    return (Long)_map.get("obj_id");
  }

  @Override
  public String getAppId() {
    return (String)_map.get("app_id");
  }

  @Override
  public String getReport() {
    return (String)_map.get("report");
  }

  @Override
  public void setReport(String report) {
    _map.put("report", report);
  }

  @Override
  public String getResult() {
    return (String)_map.get("result");
  }

  @Override
  public void setResult(String result) {
    _map.put("result", result);
  }

  @Override
  public Wrapper getObject(Context context) {
    IssueDataSource src = IssueDataSource.getInstance();
    Wrapper object = null;
    // The lookup goes by issue id and area id only; the page and object ids play no part here.
    object = src.getArea(getIssueId(), getAreaId());
    return object;


  }

  @Override
  public Date getTimestamp() {
    // Falls back to the current time, so an item without a timestamp sorts as the newest at the
    // moment of comparison.
    if(_map.get("timestamp") == null) {
      return new Date();
    } else {
      Long timestamp = (Long)_map.get("timestamp");
      return new Date(timestamp);
    }
  }

  @Override
  public void setTimestamp(long timeInMillis) {
    _map.put("timestamp", timeInMillis);
  }

  @Override
  public int compareTo(IDigitest _another) {
    Date thisDate = getTimestamp();
    Date anotherDate = _another.getTimestamp();
    // Orders oldest first: a timestamp of 1000 against 2000 gives -1, the reverse gives 1, and
    // equal times give 0.
    return thisDate.after(anotherDate) ? 1 : thisDate.before(anotherDate) ? -1 : 0;
  }

  @Override
  public SavedItemType getSavedItemType() {
    // The same value for every instance, whatever the stored values are.
    return SavedItemType.SCREEN_CAPTURE;
  }

  @Override
  public String getSynchId() {
    return (String)_map.get("synchId");
  }

  @Override
  public void setSynchId(String synchId) {
    _map.put("synchId", synchId);
  }

  @Override
  public String getUserId() {
    return (String)_map.get("userId");
  }

  @Override
  public void setUserId(String userId) {
    _map.put("userId", userId);
  }
}
