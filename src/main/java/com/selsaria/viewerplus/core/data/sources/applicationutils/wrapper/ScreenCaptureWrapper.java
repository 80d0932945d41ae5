/*
 * Gives a screen capture row the IScreenCapture interface by reading and writing keys of the
 * wrapped map directly, so every setter changes the same map that unwrap returns.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.Map;

/**
 * Wraps a screen capture row map without copying it.
 */
public class ScreenCaptureWrapper implements IScreenCapture {
  private Map<String,Object> _map;

  public ScreenCaptureWrapper(Map<String,Object> map) {
    _map = map;
  }

  @Override
  public Map<String, Object> unwrap() {
    return _map;
  }

  @Override
  public int getId() {
    // Returns -1 until the row has an id. The value must be stored as an Integer.
    return _map.get("id") == null ? -1 : (int)_map.get("id");
  }

  @Override
  public SavedItemType getSavedItemType() {
    // The type is constant; the map holds no key for it.
    return SavedItemType.SCREEN_CAPTURE;
  }

  @Override
  public void setTimestamp(long timeInMillis) {
    // The value is autoboxed to a Long under the timestamp key, replacing any earlier value.
    _map.put("timestamp", timeInMillis);
  }

  @Override
  public String getSynchId() {
    // The cast is unchecked, so a non-String value under synchId throws ClassCastException, while
    // an absent key gives null.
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
