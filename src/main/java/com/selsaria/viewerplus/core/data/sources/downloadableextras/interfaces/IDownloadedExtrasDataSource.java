/*
 * Keeps the extra files already stored for an issue, in the same Integer-to-file-list shape. It
 * reads all files or one file, and adds or deletes files in batches. Each write reports success as
 * a boolean.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

public interface IDownloadedExtrasDataSource {
  Map<Integer, List<String>> getAllFiles(Object issueId);
  Map<Integer, List<String>> getFileWhereId(Object issueId, Object fileId);
  boolean addFiles(Object issueId, Map<Integer, List<String>> addExtras);
  boolean deleteFiles(Object issueId, Map<Integer, List<String>> deleteExtras);
}
