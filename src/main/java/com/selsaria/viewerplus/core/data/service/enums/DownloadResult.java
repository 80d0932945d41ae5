package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Result of one file download.
 */
public enum DownloadResult {
    SUCCESS, FAILED, INTERRUPTED
}
