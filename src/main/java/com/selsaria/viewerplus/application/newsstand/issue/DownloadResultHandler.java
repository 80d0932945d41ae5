package com.selsaria.viewerplus.application.newsstand.issue;

import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

/**
 * Host of the newsstand fragments: tells the user how an issue download ended.
 */
public interface DownloadResultHandler {

    void handleDownloadResult(IssueDownloadResult result);
}
