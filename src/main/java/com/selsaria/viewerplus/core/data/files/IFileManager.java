/*
 * Contract for locating the app's files on disk. It covers the base, cache, database and
 * configuration directories, and the per-issue directories and databases keyed by issue id. It
 * also covers page rasters and PDFs by page position, extras, articles, screen captures and banner
 * files, and it deletes issues and unzips archives.
 */
package com.selsaria.viewerplus.core.data.files;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import java.io.File;

public interface IFileManager {
  File getBaseFileDir();
  File getCacheDir();
  File getDatabasesDir();
  File getIssueDatabasesDir(Object issueId);
  File getCatalogDescriptorDatabase(String appId);
  File getExternalCatalogDescriptorDatabase(String appId);
  File getApplicationDescriptorDatabase();
  File getIssueDescriptorDatabase(Object issueId);
  File getIssueTermsDatabase(Object issueId);
  File getDownloadableExtrasDatabase(Object issueId);
  File getDownloadedExtrasDatabase(Object issueId);
  File getIssueDir(Object issueId);
  File getIssueExternalDir(Object issueId);
  File getIssueRastersDir(Object issueId, String rasterSize);
  /**
   * Rasters are addressed by size string as well as position, so one page can have a separate
   * raster file for each size.
   */
  File getIssuePageRaster(Object issueId, String rasterSize, int pagePosition);
  File getIssuePdfDir(Object issueId);
  File getIssuePdfTempDir(Object issueId);
  File getIssuePdfPage(Object issueId, int pagePosition, boolean creationPurpose);
  File getIssueExtrasDir(Object issueId);
  File getIssueExtrasFile(Object issueId, String fileName);
  File getIssueArticlesDir(Object issueId);
  File getIssueArticleFile(Object issueId, Object articleId);
  File getScreencapturesDir(Object issueId);
  File getScreencapturesFile(Object issueId, String fileName);
  boolean deleteIssue(Object issueId);
  void unzip(File zip, File destination);
  void unzip(File zipFile, File destinationFile, boolean deleteZip);
  File getRootBannerDir();
  File getBannerDescriptorFile(boolean oldVersionFile);
  /**
   * The path depends on the set name, the banner, the orientation and the device type, so one
   * banner can have a file for each orientation and device type.
   */
  File getBannerFile(String setName, IBanner banner, BannerOrientation orientation, DeviceType deviceType);
  String getPaddedPageString(int position);
  File getConfigurationDir();
  File getResourcesDir();
}
