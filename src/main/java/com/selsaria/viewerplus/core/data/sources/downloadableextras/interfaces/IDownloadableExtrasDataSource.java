/*
 * Reads, for one issue, the extra files offered for download grouped under Integer keys, and a
 * Long value for each Integer key.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

public interface IDownloadableExtrasDataSource {
  Map<Integer, List<String>> getAllFiles(Object issueId);
  Map<Integer, Long> getAllPages(Object issueId);
}
