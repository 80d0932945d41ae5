/*
 * Actions an issue view hands to its hosting activity. Each call carries the tapped view, the app
 * id and the catalog item of the issue, and showMonohead also receives a map of string properties.
 * IIssueActionsController mirrors the same actions with a Context in front.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Actions an issue view asks of the activity hosting it.
 */
public interface IIssueActions {

    void readIssue(View v, String appId, ICatalogItem item);

    void deleteIssue(View v, String appId, ICatalogItem item);

    void subscribe(View v, String appId, ICatalogItem item);

    void previewIssue(View v, String appId, ICatalogItem item);

    void showSummary(View v, String appId, ICatalogItem item);

    void downloadIssue(View v, String appId, ICatalogItem item);

    void interruptDownload(View v, String appId, ICatalogItem item);

    void resumeDownload(View v, String appId, ICatalogItem item);

    void purchaseIssue(View v, String appId, ICatalogItem item);

    void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> properties);
}
