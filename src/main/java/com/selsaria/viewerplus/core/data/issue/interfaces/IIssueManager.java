/*
 * Contract for the current issue and app id. fetchIssue delivers an issue for a catalog item to a
 * listener, and clear drops it. Download, preview, cancel and delete act on one catalog item of an
 * app, and parseExtra turns an extra into its definition.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import android.content.Context;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

public interface IIssueManager {
  IIssue getIssue();
  String getCurrentAppId();
  void setCurrentAppId(String appId);
  void fetchIssue(String appId, ICatalogItem item, IssueFetchCompleteListener listener);
  void clear();
  ExtraDefinition parseExtra(IExtra extra);
  void deleteIssue(Context context, String appId, ICatalogItem item);
  void downloadIssue(Context context, String appId, ICatalogItem item);
  void cancelIssueDownload(Context context, String appId, ICatalogItem item);
  void downloadIssuePreview(Context context, String appId, ICatalogItem item);
}
