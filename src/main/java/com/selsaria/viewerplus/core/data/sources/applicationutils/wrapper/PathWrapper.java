/*
 * Gives a drawn path row, held as a key-to-value map, its IPath view. The getters read "id",
 * "synchId" and "userId" straight from the map, and the synch-id and user-id setters write into
 * that same map, so unwrap returns the row with those changes in it.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;

import java.util.Map;

/**
 * Wraps a drawn path row map without copying it. The path table keeps no timestamp, so
 * setTimestamp stores nothing.
 */
public class PathWrapper implements IPath {
  private Map<String,Object> _map;

  public PathWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public int getId() {
    // A missing "id" gives -1. A present one must be stored as an Integer for the cast to unbox.
    return _map.get("id") == null ? -1 : (int)_map.get("id");
  }

  @Override
  public void setTimestamp(long timeInMillis) {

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
