package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Download status of an issue kept by IssueDownloadReferee.
 */
public enum IssueDownloadStatus {
    NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, DELETING
}
