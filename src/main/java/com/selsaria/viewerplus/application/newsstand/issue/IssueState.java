package com.selsaria.viewerplus.application.newsstand.issue;

/**
 * State of an issue as shown on the newsstand, computed by the catalog from the local
 * properties (readable, downloaded, purchased) and the download status.
 */
public enum IssueState {
    NOT_PURCHASED,
    FREE,
    PURCHASED,
    MANAGED,
    DOWNLOADING,
    DELETING,
    INCOMPLETE,
    READABLE,
    DOWNLOADED,
    NEED_UPDATE
}
