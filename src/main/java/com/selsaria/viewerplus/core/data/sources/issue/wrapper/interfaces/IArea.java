/*
 * An area row: its id, its page id and the type of any extra it carries.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IArea extends Wrapper {
  Long getAreaId();
  Long getPageId();
  String getExtraType();
}
