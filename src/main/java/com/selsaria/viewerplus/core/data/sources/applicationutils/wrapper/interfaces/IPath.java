/*
 * Combines the synch contract, the row map and the highlighted-item contract, and adds an integer
 * id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPath extends Synchronizable, Wrapper, IHighlightedItem {
  int getId();
}
