package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Result of an issue download, sent with IssueDownloadResultReceiver.
 */
public enum IssueDownloadResult {
    SUCCESS, FAILED, INTERRUPTED, ALREADY_RUNNING, FULL_QUEUE, AUTHENTICATION_ERROR, DELETED
}
