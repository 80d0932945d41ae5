/*
 * A tree node with a type, a boxed parent id, category and magazine names and positions, and a
 * child list that callers set.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.List;

public interface ICategoryItem extends Wrapper {
  long getId();
  Long getParentId();
  String getType();
  String getCategoryName();
  Integer getCategoryPosition();
  String getMagazineId();
  Integer getMagazinePosition();
  List<? extends ICategoryItem> getChilds();
  void setChilds(List<? extends ICategoryItem> childs);
}
