package com.selsaria.viewerplus.core.data.catalog;

/**
 * Download progress of one issue, kept between runs by the catalog (setIssueData/getIssueData):
 * the total and pages lengths in bytes and the bytes downloaded of each.
 */
public class IssueData {
  public long issueId;
  public long totalLength;
  public long pagesLength;
  public long downloadedBytes;
  public long pagesDownloadedBytes;
}
