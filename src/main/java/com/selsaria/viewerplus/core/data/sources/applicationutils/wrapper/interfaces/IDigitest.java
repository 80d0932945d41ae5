/*
 * Read and update access to a stored digitest row whose report and result strings are its only
 * settable fields. It is a saved item, it syncs, and being Comparable lets lists of digitests be
 * sorted.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IDigitest extends Synchronizable, Wrapper, ISavedItem, Comparable<IDigitest> {
  int getId();
  Long getIssueId();
  Long getPageId();
  Long getAreaId();
  Long getObjectId();
  String getAppId();
  String getReport();
  void setReport(String report);
  String getResult();
  void setResult(String result);
  Wrapper getObject(Context context);
  Date getTimestamp();
}
