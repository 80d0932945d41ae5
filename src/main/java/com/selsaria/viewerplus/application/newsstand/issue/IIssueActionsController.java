/*
 * Performs the issue actions on behalf of the activities, taking a Context first and otherwise the
 * same view, app id and catalog item that IIssueActions passes. The saved-items row, for one, gets
 * it from the application and calls readIssue with its own context.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Carries out the issue actions (read, download, purchase...) for the activities implementing IIssueActions.
 */
public interface IIssueActionsController {

    void readIssue(Context context, View v, String appId, ICatalogItem item);

    /**
     * Unlike most actions here, this one takes no view, so it can be started without a tap on an
     * issue view.
     */
    void readPreview(Context context, String appId, ICatalogItem item);

    void deleteIssue(Context context, View v, String appId, ICatalogItem item);

    void subscribe(Context context, View v, String appId, ICatalogItem item);

    void previewIssue(Context context, View v, String appId, ICatalogItem item);

    void showSummary(Context context, View v, String appId, ICatalogItem item);

    void downloadIssue(Context context, View v, String appId, ICatalogItem item);

    /**
     * Also takes no view, unlike downloadIssue above it.
     */
    void actionDownloadIssue(Context context, String appId, ICatalogItem item);

    void interruptDownload(Context context, View v, String appId, ICatalogItem item);

    void resumeDownload(Context context, View v, String appId, ICatalogItem item);

    void purchaseIssue(Context context, View v, String appId, ICatalogItem item);

    void showMonohead(Context context, View v, String appId, ICatalogItem item, Map<String, String> properties);
}
