/*
 * Presents a column-name map as an INote tied to an issue and an object id, with a type, content
 * type, display mode, data and optional x/y position. Constructors build a new row, with or
 * without a position, or wrap an existing one, and wrap converts a list of query rows. Setters
 * write into the map that unwrap returns. getObject loads the page or article the note belongs to,
 * and compareTo orders notes by timestamp.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteWrapper implements INote {
  private Map<String,Object> _map;
  public static List<INote> wrap(List<Map<String,Object>> r) {
    List<INote> notes = new ArrayList<>();
    for (Map<String,Object> map : r) {
      notes.add(new NoteWrapper(map));
    }
    return notes;
  }

  /**
   * objectId is stored under obj_id and, together with the note type, decides what getObject
   * loads.
   */
  public NoteWrapper(long issueId, long objectId, String appId, NoteType noteType, NoteContentType contentType, NoteDisplayMode mode, String data) {
    _map = new HashMap<>();
    _map.put("issue_id", issueId);
    _map.put("obj_id", objectId);
    _map.put("app_id", appId);
    // The three enums are stored as their string values and read back through each enum's
    // noteValue.
    _map.put("type", noteType.getValue());
    _map.put("content_type", contentType.getValue());
    _map.put("display_mode", mode.getValue());
    _map.put("data", data);
  }

  public NoteWrapper(long issueId, long objectId, String appId, NoteType noteType, NoteContentType contentType, NoteDisplayMode mode, String data, float x, float y) {
    this(issueId, objectId, appId, noteType, contentType, mode, data);
    _map.put("x", x);
    _map.put("y", y);
    // norm_x and norm_y are fixed at 1.0 here, and no setter changes them; setX, setY and setXY
    // only touch x and y.
    _map.put("norm_x", 1.0f);
    _map.put("norm_y", 1.0f);
  }

  public NoteWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public int getId() {
    // -1 means no id is stored yet; setId stores an Integer, which the unboxing cast here needs.
    return _map.get("id") == null ? -1 : (int)_map.get("id");
  }

  @Override
  public void setId(int id) {
    _map.put("id", id);
  }

  @Override
  public Long getIssueId() {
    return (Long)_map.get("issue_id");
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
  public Float getX() {
    // Null for a note built without a position, since only the second constructor sets x and y.
    return (Float)_map.get("x");
  }

  @Override
  public Float getY() {
    return (Float)_map.get("y");
  }

  @Override
  public Float getNormX() {
    return (Float)_map.get("norm_x");
  }

  @Override
  public Float getNormY() {
    return (Float)_map.get("norm_y");
  }

  @Override
  public String getData() {
    return (String)_map.get("data");
  }

  @Override
  public NoteType getNoteType() {
    return NoteType.noteValue((String)_map.get("type"));
  }

  @Override
  public NoteContentType getNoteContentType() {
    return NoteContentType.noteValue((String)_map.get("content_type"));
  }

  @Override
  public NoteDisplayMode getDisplayMode() {
    return NoteDisplayMode.noteValue((String)_map.get("display_mode"));
  }

  @Override
  public void setData(String data) {
    _map.put("data", data);
  }

  @Override
  public Wrapper getObject(Context context) {
    IssueDataSource src = IssueDataSource.getInstance();
    Wrapper object = null;
    // Types other than PAGE and ARTICLE return null.
    switch (getNoteType()) {
      case PAGE:
        object = src.getPage(getIssueId(), getObjectId());
        break;
      case ARTICLE:
        object = src.getArticle(getIssueId(), getObjectId());
    }
    return object;
  }

  @Override
  public Date getTimestamp() {
    // Falls back to the current time, so an undated note compares as the newest when sorted.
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
  public void setX(float x) {
    _map.put("x", x);
  }

  @Override
  public void setY(float y) {
    _map.put("y", y);
  }

  @Override
  public void setXY(float x, float y) {
    _map.put("x", x);
    _map.put("y", y);
  }

  @Override
  public int compareTo(INote _another) {
    Date thisDate = getTimestamp();
    Date anotherDate = _another.getTimestamp();
    // Oldest first: timestamps 1000 and 2000 give -1, the reverse gives 1, and equal ones give 0.
    return thisDate.after(anotherDate) ? 1 : thisDate.before(anotherDate) ? -1 : 0;
  }

  @Override
  public SavedItemType getSavedItemType() {
    return SavedItemType.NOTE;
  }


  @Override
  public void setDisplayMode(NoteDisplayMode mode) {
    // Stores the string value, as the constructor does, so getDisplayMode returns the enum that
    // was set.
    _map.put("display_mode", mode.getValue());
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
