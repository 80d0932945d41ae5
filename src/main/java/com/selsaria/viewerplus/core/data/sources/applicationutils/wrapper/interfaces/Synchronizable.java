package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

/**
 * A user annotation that carries a synch id and the user it belongs to.
 */
public interface Synchronizable {
  String getSynchId();
  void setSynchId(String synchId);
  String getUserId();
  void setUserId(String userId);
  void setTimestamp(long timeInMillis);
}
