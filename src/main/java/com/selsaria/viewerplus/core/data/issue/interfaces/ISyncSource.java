package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.util.List;
import java.util.Map;

/**
 * A store of synchronizable annotations that is told of their creation, update and deletion and
 * lists what it has saved (by synch id in the map).
 */
public interface ISyncSource {
  void onSynchronizableCreated(Synchronizable r);
  void onSynchronizableUpdated(Synchronizable r);
  void onSynchronizableDeleted(Synchronizable r);
  Map<String, Synchronizable> listSavedSynchronizablesAsMap();
  List<Synchronizable> listSavedSynchronizables();
}
