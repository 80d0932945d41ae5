package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Actions the issue download service performs (intent extra "action").
 */
public enum IssueAction {
    ISSUE_DOWNLOAD, ISSUE_DOWNLOAD_CANCEL, ISSUE_DELETE, ISSUE_DOWNLOAD_PREVIEW
}
