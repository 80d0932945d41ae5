/*
 * A row that links a parent magazine id to a supplement magazine id.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IMagazineSupplement extends Wrapper {
  String getParentMagazineId();
  String getSupplementMagazineId();
}
