/*
 * A stored note attached by object id to a page or an article. It holds a position, a data string,
 * a note type, a content type and a display mode. It is a saved item, it syncs, and it sorts
 * through Comparable.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface INote extends Synchronizable, Wrapper, ISavedItem, Comparable<INote> {
  int getId();
  void setId(int id);
  Long getIssueId();
  Long getObjectId();
  String getAppId();
  /**
   * Getters return Float objects, so a missing coordinate can come back null, while setX, setY and
   * setXY take primitive floats.
   */
  Float getX();
  Float getY();
  Float getNormX();
  Float getNormY();
  String getData();
  void setData(String data);
  NoteType getNoteType();
  NoteContentType getNoteContentType();
  NoteDisplayMode getDisplayMode();
  void setDisplayMode(NoteDisplayMode mode);
  Wrapper getObject(Context context);
  Date getTimestamp();
  void setX(float x);
  void setY(float y);
  void setXY(float x, float y);
}
