/*
 * Combines the synch contract, the row map and the saved-item contract for one capture, and adds
 * an integer id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IScreenCapture extends Synchronizable, Wrapper, ISavedItem {
  int getId();
}
