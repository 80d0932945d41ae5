/*
 * Read access to a stored bookmark row that is also a Wrapper and Synchronizable. getObject needs
 * a Context to load the object the object id points at.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IBookmark extends Synchronizable, Wrapper {
  String getAppId();
  int getId();
  Long getIssueId();
  Long getObjectId();
  Wrapper getObject(Context context);
  String getData();
  Date getTimestamp();
  BookmarkType getType();
}
