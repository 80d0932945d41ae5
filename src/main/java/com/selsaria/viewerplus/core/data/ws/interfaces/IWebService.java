/*
 * Declares the contents web service as three kinds of member: onPrepare hooks that receive the
 * query-string and header maps of one request, download methods that return a runnable for that
 * request, and route getters that turn an app id or issue code plus query parameters into a URL
 * string. Standalone downloads return a DownloadRunnable that reports through an
 * OnProgressUpdateCallback. Issue parts return an IssueDownloadRunnable bound to an
 * IssueDownloadService and its main IssueRunnable. getDefaultParams and getDefaultUpdateConfParams
 * give the base parameters for a platform.
 */
package com.selsaria.viewerplus.core.data.ws.interfaces;

import android.util.Pair;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.HashMap;
import java.util.Map;

/**
 * The contents web service: URL routes, default parameters and the downloads of catalog, issues,
 * banners and configuration. Each onPrepare hook lets an implementation add query parameters and
 * headers to the matching request.
 */
public interface IWebService {

    void onPrepareGetTicket(Map<String, String> queryStringParams, Map<String, String> headerParams);

    DownloadRunnable getTicket(ICatalogItem issue, OnProgressUpdateCallback onProgressUpdateCallback);

    void onPrepareDownloadCatalog(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * The catalog download is keyed by app id, as getCatalogRoute is; the external catalog route
     * takes no app id.
     */
    DownloadRunnable downloadCatalog(String appId, OnProgressUpdateCallback onProgressUpdateCallback);

    void onPrepareDownloadIssueDescriptor(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * Overloaded: this form reports through a progress callback and returns a plain
     * DownloadRunnable, while the form taking an IssueDownloadService returns an
     * IssueDownloadRunnable.
     */
    DownloadRunnable downloadIssueDescriptor(ICatalogItem issue, OnProgressUpdateCallback onProgressUpdateCallback, HashMap<String, String> queryStringParams);

    void onPrepareDownloadIssuePagePdf(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * Takes both the issue and the page to fetch; isPdfTest is a caller flag whose effect is left
     * to the implementation.
     */
    DownloadRunnable downloadIssuePagePdf(ICatalogItem issue, IPage page, OnProgressUpdateCallback onProgressUpdateCallback, HashMap<String, String> queryStringParams, boolean isPdfTest);

    void onPrepareDownloadIssueExtras(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * Unlike downloadIssueExtras, this takes no query-parameter map from the caller.
     */
    IssueDownloadRunnable downloadIssueExtrasCommon(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable);

    void onPrepareDownloadIssueExtrasCommon(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * The page position is an int here and a String in the getIssueExtrasPage route getter.
     */
    DownloadRunnable downloadIssueExtrasPage(ICatalogItem item, int pagePosition, OnProgressUpdateCallback onProgressUpdateCallback);

    void onPrepareDownloadIssueExtrasPage(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * Hooks for the requests of downloadIssueArticles, downloadIssueRaster,
     * downloadIssueSearchData and downloadIssuePagesZip, which are declared further down.
     */
    void onPrepareDownloadIssueArticles(Map<String, String> queryStringParams, Map<String, String> headerParams);

    void onPrepareDownloadIssueRaster(Map<String, String> queryStringParams, Map<String, String> headerParams);

    void onPrepareDownloadIssueSearchData(Map<String, String> queryStringParams, Map<String, String> headerParams);

    void onPrepareDownloadIssuePagesZip(Map<String, String> queryStringParams, Map<String, String> headerParams);

    void onPrepareDownloadIssuePdfSize(Map<String, String> queryStringParams, Map<String, String> headerParams);

    DownloadRunnable downloadIssuePdfsSize(ICatalogItem item, OnProgressUpdateCallback onProgressUpdateCallback, HashMap<String, String> queryStringParams);

    void onPrepareDownloadAdvertisingDescriptor(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * The advertising descriptor download and updateConfiguration take header parameters from the
     * caller instead of query parameters.
     */
    DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> headerParams, OnProgressUpdateCallback onProgressUpdateCallback);

    /**
     * updateConfiguration has no onPrepare hook of its own in this interface, and confVersion
     * matches the parameter of getDefaultUpdateConfParams.
     */
    DownloadRunnable updateConfiguration(HashMap<String, String> headerParams, int confVersion, OnProgressUpdateCallback onProgressUpdateCallback);

    void onPrepareDownloadBanner(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * The banner is picked by set name, version, resolution and orientation, while
     * getAdvertisingBannerDownloadRoute takes a set name and a file name.
     */
    DownloadRunnable downloadBanner(String appId, String bannerSetName, String version, String resolution, String orientation, OnProgressUpdateCallback onProgressUpdateCallback);

    boolean isTestCatalogActive();

    Pair<String, String> getCatalogCredentials();

    /**
     * Takes a boxed Long issue id, where the route getters take an issue code string.
     */
    String getServerBaseUrl(Long issueId);

    /**
     * These IssueDownloadRunnable forms for issue parts each get the service and its main
     * IssueRunnable, together with the caller's query parameters.
     */
    IssueDownloadRunnable downloadIssueDescriptor(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    IssueDownloadRunnable downloadIssueExtras(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    IssueDownloadRunnable downloadIssueArticles(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    /**
     * Takes a ratio, where getIssueRasterRoute takes a resolution.
     */
    IssueDownloadRunnable downloadIssueRaster(ICatalogItem item, String ratio, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    IssueDownloadRunnable downloadIssueSearchData(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    IssueDownloadRunnable downloadIssuePagesZip(ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable, HashMap<String, String> queryStringParams);

    DownloadRunnable getCDNCodes(ICatalogItem item);

    void onPrepareGetCDNCodes(Map<String, String> queryStringParams, Map<String, String> headerParams);

    /**
     * Route getters return the URL as a String, and each takes the query parameters for the
     * request.
     */
    String getCatalogRoute(String appId, Map<String, String> queryStringParams);

    String getExternalCatalogRoute(Map<String, String> queryStringParams);

    String getIssueRoute(String issueCode, Map<String, String> queryStringParams);

    String getIssueBaseRoute(String issueCode, Map<String, String> queryStringParams);

    String getIssuePagesRoute(String issueCode, String format, Map<String, String> queryStringParams);

    /**
     * The page and preview routes take the same arguments: issue code, page, format and
     * resolution, all as strings.
     */
    String getIssuePageRoute(String issueCode, String page, String format, String resolution, Map<String, String> queryStringParams);

    String getIssuePagePreviewRoute(String issueCode, String page, String format, String resolution, Map<String, String> queryStringParams);

    String getIssuePdfsSizeRoute(String issueCode, Map<String, String> queryStringParams);

    String getIssueCoverRoute(String issueCode, String resolution, Map<String, String> queryStringParams);

    String getIssueExtrasRoute(String issueCode, Map<String, String> queryStringParams);

    String getIssueExtrasResourceRoute(String issueCode, String filename, Map<String, String> queryStringParams);

    /**
     * getIssueExtrasCommon, getIssueExtrasPage, getGetAuthorizationsRoute and
     * getActiveSubscriptions also return route strings, though some names lack the Route suffix.
     */
    String getIssueExtrasCommon(String issueCode, Map<String, String> queryStringParams);

    String getIssueExtrasPage(String issueCode, String pagePosition, Map<String, String> queryStringParams);

    String getIssueArticlesRoute(String issueCode, Map<String, String> queryStringParams);

    String getIssueRasterRoute(String issueCode, String resolution, Map<String, String> queryStringParams);

    String getIssueSearchdataRoute(String issueCode, Map<String, String> queryStringParams);

    String getSendReceiptsRoute(Map<String, String> queryStringParams);

    String getGetAuthorizationsRoute(Map<String, String> queryStringParams);

    String getActiveSubscriptions(Map<String, String> queryStringParams);

    String getAdvertisingDescriptorDownloadRoute(String appId, Map<String, String> queryStringParams);

    String getAdvertisingBannerDownloadRoute(String appId, String setName, String fileName, Map<String, String> queryStringParams);

    String getDownloadTicketRoute(String issueCode, Map<String, String> queryStringParams);

    String getDownloadConfigurationRoute(String appId, Map<String, String> queryStringParams);

    /**
     * Base parameter map for a platform; getDefaultUpdateConfParams also takes the configuration
     * version.
     */
    Map<String, String> getDefaultParams(String platform);

    Map<String, String> getDefaultUpdateConfParams(String platform, int confVersion);
}
