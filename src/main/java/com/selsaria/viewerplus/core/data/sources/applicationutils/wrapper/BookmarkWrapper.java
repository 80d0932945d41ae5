/*
 * Wraps a database row, held as a column-name map, and exposes it as an IBookmark. The static wrap
 * converts query results, and the second constructor builds a new row from its parts. Getters cast
 * map entries to their column types, setters write into the same map, and unwrap returns that live
 * map for storage. getObject uses the type and ids to load the page or article from
 * IssueDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkWrapper implements IBookmark {

  private Map<String,Object> _map;

  public static List<IBookmark> wrap(List<Map<String,Object>> r) {
    List<IBookmark> notes = new ArrayList<>();
    for (Map<String,Object> map : r) {
      notes.add(new BookmarkWrapper(map));
    }
    return notes;
  }

  public BookmarkWrapper(Map<String,Object> map) {
    _map = map;
  }

  public BookmarkWrapper(String appId, long issueId, long objectId, BookmarkType type, String data) {
    _map = new HashMap<>();
    _map.put("app_id", appId);
    _map.put("issue_id", issueId);
    _map.put("obj_id", objectId);
    // Stores the enum's string value, which getType turns back into a BookmarkType.
    _map.put("type", type.getValue());
    _map.put("data", data);
  }

  public String getAppId() {
    return (String)_map.get("app_id");
  }

  public int getId() {
    // -1 marks a row with no id yet, such as one built by the second constructor; a stored id must
    // be an Integer, since the cast unboxes it as int.
    return _map.get("id") == null ? -1 : (int)_map.get("id");
  }


  public Long getIssueId() {
    return (Long)_map.get("issue_id");
  }

  public Long getObjectId() {
    return (Long)_map.get("obj_id");
  }

  public Wrapper getObject(Context context) {
    IssueDataSource src = IssueDataSource.getInstance();
    Wrapper object = null;
    // Types other than PAGE and ARTICLE leave object null.
    switch (getType()) {
      case PAGE:
        object = src.getPage(getIssueId(), getObjectId());
        break;
      case ARTICLE:
        object = src.getArticle(getIssueId(), getObjectId());
    }

    return object;
  }

  public String getData() {
    return (String)_map.get("data");
  }

  public Date getTimestamp() {
    if(_map.get("timestamp") == null) {
      // With no stored timestamp the current time is returned, so the value changes from call to
      // call.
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

  public BookmarkType getType() {
    return BookmarkType.bookmarkValue((String)_map.get("type"));
  }


  @Override
  public Map<String, Object> unwrap() {
    return _map;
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
