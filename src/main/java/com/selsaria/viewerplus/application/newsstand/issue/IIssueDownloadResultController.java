package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

/**
 * Tells the user how an issue download request ended.
 */
public interface IIssueDownloadResultController {

    void onIssueDownloadResult(Context context, IssueDownloadResult result);
}
