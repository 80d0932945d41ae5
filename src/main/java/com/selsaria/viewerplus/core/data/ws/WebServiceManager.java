/*
 * Builds the HTTP requests the app uses to fetch catalogs, issue content, advertising and remote
 * configuration, and wraps each one in a download runnable aimed at a local file. Each download
 * method starts from a fresh map of device and app query parameters. It then layers on caller
 * overrides, the logged-in user, the SKU authorization and restriction flags, and lets an
 * overridable onPrepare hook edit both maps. Finally it formats a route template, appends the
 * URL-encoded query string and prefixes a server base URL. Issue-level variants return runnables
 * with an unzip callback that unpacks the archive into the issue's directories. Test-catalog
 * credentials kept in SharedPreferences switch the requests into test mode, and static fields
 * shared by all instances hold the user manager, file manager and cipher flag.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Implements every IWebService route and download method. Subclasses can change requests by
 * overriding the empty onPrepare hooks or injectTestParams, which run after the standard
 * parameters are set and before the URL is assembled.
 */
public class WebServiceManager implements IWebService {

    /**
     * Maps a resources identifier to its comma-separated list of fallback identifiers, e.g. mdpi -> mdpi,
     * xxxhdpi -> xxxhdpi,xxhdpi, sw533dp-mdpi -> sw533dp-mdpi,mdpi ...
     */
    private static final HashMap<String, String> FALLBACK_RESOURCES_IDENTIFIER = new HashMap<String, String>();
    static {
        // Every value starts with its own key, so the exact identifier is tried first and
        // fallbacks follow. Only the xxxhdpi entries add a lower density, and only the sw533dp
        // entries add non-tablet identifiers.
        FALLBACK_RESOURCES_IDENTIFIER.put("mdpi", "mdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-mdpi", "sw533dp-mdpi,mdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("hdpi", "hdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-hdpi", "sw533dp-hdpi,hdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xhdpi", "xhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xhdpi", "sw533dp-xhdpi,xhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xxhdpi", "xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxhdpi", "sw533dp-xxhdpi,xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xxxhdpi", "xxxhdpi,xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxxhdpi", "sw533dp-xxxhdpi,xxxhdpi,sw533dp-xxhdpi,xxhdpi");
    }

    /**
     * Route templates use positional specifiers such as %1$s, filled through String.format by the
     * matching get...Route method before the query string is appended. EXTERNAL_CATALOG,
     * SEND_RECEIPTS, GET_AUTHORIZATIONS and GET_ACTIVE_SUBSCRIPTIONS have no specifiers.
     */
    public static final String
    // SINGLE WS
    GET_DOWNLOAD_TICKET = "/authorizationTicket/%1$s",
            ISSUE_BASE = "/issue/%1$s/pdf",
            ISSUE_PAGES = "/issue/%1$s/pages/%2$s",
            ISSUE_PAGE = "/issue/%1$s/page/%2$s/%3$s/%4$s",
            ISSUE_PAGES_SIZE = "/issue/%1$s/pdfSize",
            ISSUE = "/issue/%1$s",
            ISSUE_COVER = "/issue/%1$s/cover/%2$s",
            ISSUE_EXTRAS = "/issue/%1$s/extras",
            ISSUE_SEARCHDATA = "/issue/%1$s/searchdata",
            CATALOG = "/catalog/%1$s",
            UPDATE_CONFIGURATION = "/application/%1$s/update/configuration",
            EXTERNAL_CATALOG = "/user/getExternalCatalog",
            ISSUE_RASTER = "/issue/%1$s/raster/%2$s",
            ISSUE_EXTRAS_PAGE = "/issue/%1$s/extras/page/%2$s",
            ISSUE_EXTRAS_RESOURCE = "/issue/%1$s/extras/%2$s",
            ISSUE_EXTRAS_COMMON = "/issue/%1$s/extras/common",
            ISSUE_ARTICLES = "/issue/%1$s/articles",
            SEND_RECEIPTS = "/sendReceipts",
            GET_AUTHORIZATIONS = "/getAuthorizations",
            GET_ACTIVE_SUBSCRIPTIONS = "/getActiveSubscriptions",
            CDN_CODES = "/getCDNCodes/issue/%1$s";
    // ADV
    public static final String ADVERTISING_DESCRIPTOR = "/advertising/%1$s/descriptor",
            ADVERTISING_BANNER = "/advertising/%1$s/%2$s/%3$s";

    /**
     * Computed once when the class is initialised and reused as device_id in both the default and
     * the update-configuration parameter maps.
     */
    protected static final String androidDeviceId = VPUtilities.getAndroidDeviceId();
    /**
     * Read during class initialisation, so VPApplication and its configuration must already exist
     * when this class is first used. Instances use their own multiServerSupport field, which the
     * constructor reads from the same setting.
     */
    public static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
    /**
     * Name of the private SharedPreferences file that holds the test-catalog app id and password.
     * The two keys below are written by loginTestCatalog, cleared by logoutTestCatalog or a failed
     * login, and read by isTestCatalogActive and getCatalogCredentials.
     */
    public static final String TEST_CATALOG_PREFERENCES = "login";
    public static final String TEST_CATALOG_APP_ID = "appId";
    public static final String TEST_CATALOG_PASSWORD = "testPassword";
    private Context context;
    private VPConfiguration conf;
    private boolean multiServerSupport = false;
    /**
     * These three are static, so all instances share them and each constructor call replaces them
     * with the application's current values. The unzip callbacks read mFileManager when they run,
     * not when the runnable is created.
     */
    private static IFileManager mFileManager;
    private static AbstractVPUserManager mUserManager;
    private static boolean mCipheredContents;

    /**
     * Instantiates a new web service manager.
     * 
     * @param context
     *            the context
     */
    public WebServiceManager(Context context) {
        // conf is kept and its getters are called again in each request method. multiServerSupport
        // and the cipher flag, however, keep the values read here for the life of the instance.
        this.context = context;
        conf = VPApplication.getInstance().getVPConfiguration();
        multiServerSupport = conf.getMultiServerSupport();
        mFileManager = VPApplication.getInstance().getFileManager();
        mUserManager = VPApplication.getInstance().getUserManager();
        mCipheredContents = conf.areCipheredContents();
    }

    /**
     * Empty hook called by getTicket after the default, login and SKU parameters are set and just
     * before the URL is built, so an override can add or replace query entries and headers.
     * getTicket does not call injectTestParams afterwards.
     */
    @Override
    public void onPrepareGetTicket(Map<String, String> queryStringParams, Map<String, String> headerParams) {

    }

    @Override
    public DownloadRunnable getTicket(ICatalogItem issue, OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("getTicket");
        // getDefaultParams already includes app_name, so the next put writes the same configured
        // app id again.
        Map<String, String> queryStringParams = getDefaultParams(conf.getCatalogPlatform());
        Map<String, String> headerParams = new HashMap<String, String>();
        queryStringParams.put("app_name", conf.getAppId());
        // When a user is logged in, the user id goes into the query under the user manager's key
        // name, while the session token travels as a request header rather than in the URL. The
        // same pattern appears in most issue downloads below.
        if (mUserManager.isUserLoggedIn()) {
            queryStringParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        // The authorization id is looked up by SKU in the current catalog. When the catalog has
        // none for this SKU, the auth_id parameter is left out entirely instead of being sent
        // empty.
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(issue.getSku());
        queryStringParams.put("sku", issue.getSku());
        if (authId != null)
            queryStringParams.put("auth_id", authId);

        XRLog.d("issue:" + issue);
        onPrepareGetTicket(queryStringParams, headerParams);
        // getDownloadTicketRoute inserts the issue code without URL-encoding and adds a slash
        // before the query. For issue code AB12 this gives /authorizationTicket/AB12/?...,
        // prefixed with the server chosen from the issue id.
        String url = getServerBaseUrl(issue.getId()) + getDownloadTicketRoute(issue.getIssueCode(), queryStringParams);

        XRLog.d("getTicket URL : " + url);

        // Every issue's ticket is written to the same .ticket file in the base directory; only the
        // runnable's title, TICKET_ plus the issue code, differs per issue.
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + ".ticket");
        return new DownloadRunnable("TICKET_" + issue.getIssueCode(), url, // url
                destinationFile, onProgressUpdateCallback, headerParams);
    }

    @Override
    public void onPrepareDownloadCatalog(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadCatalog(String appId, OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("downloadCatalog: " + appId);
        String platform = conf.getCatalogPlatform();

        // No login, SKU or restriction parameters are added to catalog requests; any test-catalog
        // fields come only from getDefaultParams.
        Map<String, String> queryStringParams = getDefaultParams(platform);
        Map<String, String> headerParams = new HashMap<String, String>();
        onPrepareDownloadCatalog(queryStringParams, headerParams);
        // Uses the single contents base URL even when multi-server support is on, since there is
        // no issue id here to pick a server from. The appId path segment is not URL-encoded.
        String url = conf.getContentsWS() + getCatalogRoute(appId, queryStringParams);
        // The download goes straight into the catalog descriptor database file for this appId,
        // which is how loginTestCatalog and logoutTestCatalog refresh a catalog under another app
        // id.
        File destinationFile = mFileManager.getCatalogDescriptorDatabase(appId);

        return new DownloadRunnable("CATALOG_" + appId, url, // url
                destinationFile, onProgressUpdateCallback, headerParams);
    }

    @Override
    public void onPrepareDownloadIssueDescriptor(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadIssueDescriptor(ICatalogItem issue,
            OnProgressUpdateCallback onProgressUpdateCallback, HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueDescriptor");
        Map<String, String> qParams = getDefaultParams(conf.getCatalogPlatform());
        // Caller entries replace matching defaults; for example, a caller map holding platform
        // replaces the configured platform. Unlike most issue downloads, no login, SKU or test
        // parameters are added afterwards.
        if (queryStringParams != null) // Parameters override
            qParams.putAll(queryStringParams);
        Map<String, String> headerParams = new HashMap<String, String>();
        onPrepareDownloadIssueDescriptor(qParams, headerParams);
        // getIssueRoute URL-encodes the issue code and ends the path with a slash before the query
        // string.
        String url = getServerBaseUrl(issue.getId()) + getIssueRoute(issue.getIssueCode(), qParams);
        XRLog.d("Descriptor url " + url);
        // Saved as <issueCode>_descriptor.zip in the base directory. This variant has no unzip
        // step, unlike the IssueDownloadService overload further down.
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + issue.getIssueCode()
                + "_descriptor.zip");

        return new DownloadRunnable("DESCRIPTOR_" + issue.getIssueCode(), url, // url
                destinationFile, onProgressUpdateCallback, headerParams);
    }

    @Override
    public void onPrepareDownloadIssuePagePdf(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadIssuePagePdf(ICatalogItem issue, IPage page,
            OnProgressUpdateCallback onProgressUpdateCallback, HashMap<String, String> queryStringParams,
            boolean isPdfTest) {
        XRLog.d("downloadIssuePagePdf");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            // Order matters here: defaults come first, then caller entries, then login, sku and
            // auth_id. Those later keys therefore win over any caller value with the same name.
            // The onPrepare hook runs next and injectTestParams last, so test values override the
            // hook.
            defaultParams.putAll(queryStringParams);
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(issue.getSku());
        defaultParams.put("sku", issue.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        XRLog.d("issue:" + issue + " page:" + page);
        onPrepareDownloadIssuePagePdf(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url;
        String type = "pdf";
        // Ciphered contents are requested as vpp instead of pdf; downloadIssuePagesZip makes the
        // same choice for whole-issue archives.
        if (mCipheredContents) {
            type = "vpp";
        }

        // Both branches fill the same ISSUE_PAGE template with a null resolution. String.format
        // renders a null argument as the text null, so the route ends in /pdf/null or /vpp/null
        // before the query.
        if (isPdfTest) {
            url = getServerBaseUrl(issue.getId())
                    + getIssuePagePreviewRoute(issue.getIssueCode(),
                            mFileManager.getPaddedPageString(page.getPosition()), type, null, defaultParams);
        }
        else {
            // getPaddedPageString turns the numeric page position into the page path segment; the
            // padding itself is defined by the file manager.
            url = getServerBaseUrl(issue.getId())
                    + getIssuePageRoute(issue.getIssueCode(), mFileManager.getPaddedPageString(page.getPosition()),
                            type, null, defaultParams);
        }
        XRLog.d("downloadIssuePagePdf URL : " + url);

        // The local file is chosen from the page's own issue id and position, while the server is
        // chosen from the catalog item's id.
        File destinationFile = mFileManager.getIssuePdfPage(page.getIssueId(), page.getPosition(), true);
        return new DownloadRunnable("PAGE " + page.getPosition(), url, destinationFile, onProgressUpdateCallback,
                headerParams);

    }

    /**
     * A method designated to inject test parameters eventually required by the service, default implementation injects
     * test parameters when test catalog is active.
     * 
     * @param defaultParams
     *            the default parameters.
     * @param headerParams
     *            the default header parameters.
     */
    protected void injectTestParams(Map<String, String> defaultParams, Map<String, String> headerParams) {
        // Called after each onPrepare hook, so while a test catalog is logged in it overwrites any
        // type or test_password the hook set. headerParams is not touched here. Example: after
        // loginTestCatalog stored a password, type becomes test and test_password becomes that
        // password. With no stored app id, both maps stay unchanged.
        if (isTestCatalogActive()) {
            Pair<String, String> p = getCatalogCredentials();
            defaultParams.put("type", "test");
            defaultParams.put("test_password", p.second);
        }
    }

    @Override
    public void onPrepareDownloadIssueExtras(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public IssueDownloadRunnable downloadIssueExtrasCommon(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable) {
        XRLog.d("downloadIssueExtraCommons");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        HashMap<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        // restricted is always sent. It is true for a restricted user or whenever a test catalog
        // is active, and false otherwise. This method takes no caller query map, so only the hook
        // or a subclass can change it.
        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            defaultParams.put("restricted", "true");
        }
        else {
            defaultParams.put("restricted", "false");
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        onPrepareDownloadIssueExtrasCommon(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        // getIssueExtrasCommon builds /issue/<encoded code>/extras/common.
        String url = getServerBaseUrl(item.getId()) + getIssueExtrasCommon(item.getIssueCode(), defaultParams);

        // Uses the same <issueCode>_extras.zip path as downloadIssueExtras.
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_extras.zip");
        // Passed the status codes 200 and 404, like extras, extras page and articles. The
        // descriptor, raster, search-data and pages runnables are built without a status list.
        return new IssueDownloadRunnable(
                // the zip contains the extras folder itself, so it is unzipped into the parent of the extras dir
                serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

                    @Override
                    public void unzip(File destinationFile) {
                        // mkdirs also creates any missing parent, so afterwards
                        // extrasBase.getParent() names an existing directory for unzip to write
                        // into.
                        File extrasBase = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
                        if (!extrasBase.exists()) {
                            extrasBase.mkdirs();
                        }
                        mFileManager.unzip(destinationFile, new File(extrasBase.getParent()), true);
                    }
                }, "EXTRAS_COMMON_" + item.getIssueCode(), url, destinationFile, headerParams, new int[]{200, 404});
    }

    @Override
    public void onPrepareDownloadIssueExtrasCommon(Map<String, String> queryStringParams,
            Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadIssueExtrasPage(ICatalogItem item, int pagePosition,
            OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("downloadIssueExtrasPage");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        Map<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        // The restricted flag follows the same rule as in downloadIssueExtrasCommon: true for a
        // restricted user or an active test catalog, otherwise false.
        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            defaultParams.put("restricted", "true");
        }
        else {
            defaultParams.put("restricted", "false");
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());

        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        onPrepareDownloadIssueExtrasPage(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        // The file manager pads the page position for the URL, but the raw position is used in the
        // local file name and the title. For example, position 7 gives
        // <issueCode>_extras_page_7.zip.
        String url = getServerBaseUrl(item.getId())
                + getIssueExtrasPage(item.getIssueCode(), mFileManager.getPaddedPageString(pagePosition), defaultParams);

        XRLog.d("downloadIssueExtrasPage URL : " + url);

        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_extras_page_" + pagePosition + ".zip");
        // A plain DownloadRunnable with no unzip step, unlike downloadIssueExtras.
        return new DownloadRunnable("EXTRAS_" + item.getIssueCode() + "_PAGE_" + pagePosition, url, // url
                destinationFile, onProgressUpdateCallback, headerParams, new int[]{200, 404});
    }

    @Override
    public void onPrepareDownloadIssueExtrasPage(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    /**
     * These hooks are empty here. Each is invoked by its matching download method after the
     * standard parameters are set and before injectTestParams and URL building.
     */
    @Override
    public void onPrepareDownloadIssueArticles(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public void onPrepareDownloadIssueRaster(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public void onPrepareDownloadIssueSearchData(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public void onPrepareDownloadIssuePagesZip(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public void onPrepareDownloadIssuePdfSize(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadIssuePdfsSize(ICatalogItem item, OnProgressUpdateCallback onProgressUpdateCallback,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssuePdfsSize");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            // Same login handling as the other issue downloads: the user id goes into the query,
            // the session token into a header.
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        onPrepareDownloadIssuePdfSize(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        // ISSUE_PAGES_SIZE gives /issue/<encoded code>/pdfSize. The response is saved with no
        // extension as <issueCode>_pdfs_size.
        String url = getServerBaseUrl(item.getId()) + getIssuePdfsSizeRoute(item.getIssueCode(), defaultParams);

        XRLog.d("downloadIssuePdfsSize URL : " + url);

        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_pdfs_size");
        return new DownloadRunnable("PDFS_SIZE_" + item.getIssueCode(), url, // url
                destinationFile, onProgressUpdateCallback, headerParams);
    }

    @Override
    public void onPrepareDownloadAdvertisingDescriptor(Map<String, String> queryStringParams,
            Map<String, String> headerParams) {
    }

    @Override
    public DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> headerParams,
            OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("downloadAdvertisingDescriptor");
        Map<String, String> queryStringParams = getDefaultParams(conf.getCatalogPlatform());

        // headerParams is the caller's own map, so anything the hook puts in it is visible to the
        // caller and travels with the runnable.
        onPrepareDownloadAdvertisingDescriptor(queryStringParams, headerParams);
        // In banner test mode the URL comes wholesale from configuration, and the query parameters
        // built above are not used at all.
        boolean testMode = conf.getBooleanForKey("banner.enabledBannerTest", false);
        String url;
        if (testMode) {
            url = conf.getStringForKey("banner.testDescriptorUrl", "https://banner-test.example/ADV_AND/descriptor.json");
        }
        else {
            // Otherwise the route uses the app id from the application's configuration, not the
            // app id of any test catalog.
            url = conf.getContentsWS()
                    + getAdvertisingDescriptorDownloadRoute(VPApplication.getInstance().getVPConfiguration().getAppId(),
                            queryStringParams);
        }
        XRLog.d("URL DESCRIPTOR: " + url);
        // Downloaded into the cache directory as ads.json.part.
        File destinationFile = new File(mFileManager.getCacheDir() + File.separator + "ads.json.part");
        return new DownloadRunnable("ADV_DESCRIPTOR", url, destinationFile, onProgressUpdateCallback, headerParams);
    }

    /**
     * Fill the download configuration URL.
     * 
     * @param headerParams
     *            header request
     * @param confVersion
     *            the current configuration version
     * @param onProgressUpdateCallback
     *            the on progress update callback
     * @return the download runnable object
     */
    @Override
    public DownloadRunnable updateConfiguration(HashMap<String, String> headerParams, int confVersion,
            OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("updateConfiguration");
        // Uses getDefaultUpdateConfParams instead of getDefaultParams. The request therefore
        // carries the configuration version, device brand, device type, language and resource
        // fallback list, but no type, test_password or domain. No onPrepare hook runs for it.
        String url = conf.getContentsWS()
                + getDownloadConfigurationRoute(conf.getAppId(),
                        getDefaultUpdateConfParams(conf.getCatalogPlatform(), confVersion));
        XRLog.d("updateConfiguration url:" + url);
        // Only status 200 is listed, and the archive is written to conf.tar in the cache
        // directory.
        return new DownloadRunnable("UPDATE_CONFIGURATION", url, new File(mFileManager.getCacheDir() + File.separator
                + "conf.tar"), onProgressUpdateCallback, headerParams, new int[]{200});
    }

    @Override
    public void onPrepareDownloadBanner(Map<String, String> queryStringParams, Map<String, String> headerParams) {

    }

    @Override
    public DownloadRunnable downloadBanner(String appId, String bannerSetName, String version, String resolution,
            String orientation, OnProgressUpdateCallback onProgressUpdateCallback) {
        XRLog.d("downloadBanner");
        Map<String, String> queryStringParams = getDefaultParams(conf.getCatalogPlatform());
        // resolution is sent as the format parameter, and version becomes the last path segment.
        // For example, set promo and version 3 give /advertising/<appId>/promo/3 and the local
        // file ads.promo_3.part.
        queryStringParams.put("format", resolution);
        queryStringParams.put("orientation", orientation);
        Map<String, String> headerParams = new HashMap<String, String>();
        onPrepareDownloadBanner(queryStringParams, headerParams);
        String url = conf.getContentsWS()
                + getAdvertisingBannerDownloadRoute(appId, bannerSetName, version, queryStringParams);
        XRLog.d("URL BANNER: " + url);
        File destinationFile = new File(mFileManager.getCacheDir() + File.separator + "ads." + bannerSetName + "_"
                + version + ".part");
        return new DownloadRunnable("ADV_BANNER_" + bannerSetName + "_" + version, url, destinationFile,
                onProgressUpdateCallback, headerParams);
    }

    /**
     * Login test catalog.
     * 
     * @param appId
     *            the app id of the test catalog
     * @param password
     *            the password
     * @param onLoginSuccess
     *            the listener notified of the login result
     */
    public void loginTestCatalog(String appId, String password, final LoginCatalogListener onLoginSuccess) {
        // Credentials are stored before the catalog request is built. downloadCatalog calls
        // getDefaultParams, which sees the stored app id and adds type=test with the stored
        // password. commit writes synchronously, so the values are in place by then.
        SharedPreferences sp = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(TEST_CATALOG_APP_ID, appId);
        ed.putString(TEST_CATALOG_PASSWORD, password);
        ed.commit();
        final DownloadRunnable dr = downloadCatalog(appId, new OnProgressUpdateCallback() {
            // Set from onBeforeDownloadStart and checked when the download finishes. It stays 0 if
            // that callback never runs, which counts as a failure.
            int responseCode = 0;

            @Override
            public void onProgressUpdate(int percentage, long downloadBytes) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File destinationFile) {
                // Login succeeds only when the result is SUCCESS and the server answered 200;
                // isSuccessResultCode is not consulted.
                if (result.equals(DownloadResult.SUCCESS) && responseCode == 200) {
                    onLoginSuccess.onLoginSuccess();
                }
                else {
                    // On failure both keys are set to null, which SharedPreferences treats as
                    // removing them. isTestCatalogActive therefore returns false again before
                    // onLoginFail is called.
                    SharedPreferences sp = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES,
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString(TEST_CATALOG_APP_ID, null);
                    ed.putString(TEST_CATALOG_PASSWORD, null);
                    ed.commit();
                    onLoginSuccess.onLoginFail();
                }
            }

            @Override
            public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {
                this.responseCode = responseCode;
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });
        // The runnable's run method is called inside doInBackground, so the request is made off
        // the calling thread.
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dr.run();
                return null;
            }
        };
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this run in parallel with other
        // AsyncTasks instead of queueing on the serial default executor.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isTestCatalogActive() {
        SharedPreferences sp = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES,
                Context.MODE_PRIVATE);
        // Only the stored app id decides; a stored password without an app id still counts as
        // inactive.
        String catId = sp.getString(TEST_CATALOG_APP_ID, null);
        if (catId == null) {
            return false;
        }
        return true;
    }

    public void logoutTestCatalog() {
        SharedPreferences sp = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES,
                Context.MODE_PRIVATE);
        // The test app id is read before the keys are cleared, so the catalog for that same app id
        // can be downloaded again afterwards.
        String catId = sp.getString(TEST_CATALOG_APP_ID, null);
        SharedPreferences.Editor ed = sp.edit();

        ed.putString(TEST_CATALOG_APP_ID, null);
        ed.putString(TEST_CATALOG_PASSWORD, null);
        ed.commit();

        // The keys are already cleared, so getDefaultParams now sends type=production with no
        // test_password. The response is downloaded into that app id's catalog database file, and
        // the callback ignores the outcome.
        final DownloadRunnable dr = downloadCatalog(catId, new OnProgressUpdateCallback() {

            @Override
            public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {

            }

            @Override
            public void onProgressUpdate(int percentage, long downloadBytes) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File destinationFile) {

            }

            @Override
            public boolean isCancelledCallback() {

                return false;
            }
        });
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dr.run();
                return null;
            }
        };
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Pair<String, String> getCatalogCredentials() {
        // Returns the stored app id as first and the password as second. Either is null when no
        // test catalog is stored, and getDefaultParams and injectTestParams read only second.
        SharedPreferences popoverSharedPreference = VPApplication.getInstance().getSharedPreferences(
                TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = popoverSharedPreference.getString(TEST_CATALOG_APP_ID, null);
        String testPassword = popoverSharedPreference.getString(TEST_CATALOG_PASSWORD, null);
        Pair<String, String> credentials = new Pair<String, String>(appId, testPassword);
        return credentials;
    }

    /**
     * Result listener for loginTestCatalog. One of its two methods is called each time the catalog
     * download reports that it has finished.
     */
    public interface LoginCatalogListener {

        /**
         * On login success.
         */
        public void onLoginSuccess();

        /**
         * On login fail.
         */
        public void onLoginFail();
    }

    /**
     * Worked example with multi-server support on: issue id 30000000000000042 leaves remainder 42,
     * becomes 30000000000000000 after subtracting it, and 3 after dividing, so {N} in the
     * configured template becomes 3. Any id below 10^16 maps to server 0. Without multi-server
     * support the issue id is ignored.
     */
    @Override
    public String getServerBaseUrl(Long issueId) {
        // with multi server support the server number is the issue id divided by 10^16
        if (multiServerSupport)
            return conf.getStringForKey("contents.multiServerUrl", "https://vp-pro{N}.contents.example/ViewerplusWS").replace("{N}",
                    String.valueOf((issueId - (issueId % 10000000000000000l)) / (10000000000000000l)));
        else
            return conf.getContentsWS();
    }

    @Override
    public IssueDownloadRunnable downloadIssueDescriptor(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueDescriptor");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        onPrepareDownloadIssueDescriptor(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssueRoute(item.getIssueCode(), defaultParams);
        XRLog.d("Descriptor url " + url);
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_descriptor.zip");
        // Extracted into the issue's databases directory, the same target as
        // downloadIssueSearchData. No login, SKU or test parameters are added to this descriptor
        // request.
        return new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File destinationFile) {
                mFileManager.unzip(destinationFile, mFileManager.getIssueDatabasesDir(item.getId()), true);
            }
        }, "DESCRIPTOR_" + item.getIssueCode(), url, // url
                destinationFile, headerParams);

    }

    @Override
    public IssueDownloadRunnable downloadIssueExtras(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueExtras");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }

        HashMap<String, String> headerParams = new HashMap<String, String>();
        // Caller entries were applied first, so the user id, restricted, sku and auth_id set from
        // here on replace any caller value under those keys.
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        // Same restricted rule as the other extras downloads.
        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            defaultParams.put("restricted", "true");
        }
        else {
            defaultParams.put("restricted", "false");
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }

        onPrepareDownloadIssueExtras(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssueExtrasRoute(item.getIssueCode(), defaultParams);

        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_extras.zip");
        return new IssueDownloadRunnable(
                // the zip contains the extras folder itself, so it is unzipped into the parent of the extras dir
                serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

                    @Override
                    public void unzip(File destinationFile) {
                        File extrasBase = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
                        if (!extrasBase.exists()) {
                            extrasBase.mkdirs();
                        }
                        mFileManager.unzip(destinationFile, new File(extrasBase.getParent()), true);
                    }
                }, "EXTRAS_" + item.getIssueCode(), url, destinationFile, headerParams, new int[]{200, 404});
    }

    @Override
    public IssueDownloadRunnable downloadIssueArticles(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueArticles");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }
        HashMap<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        onPrepareDownloadIssueArticles(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssueArticlesRoute(item.getIssueCode(), defaultParams);

        XRLog.d("downloadIssueArticles URL " + url);

        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_articles.zip");
        // Extracted into the parent of the articles directory rather than into it, as with extras.
        // No restricted flag is sent for articles.
        return new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File destinationFile) {
                mFileManager.unzip(destinationFile,
                        new File(mFileManager.getIssueArticlesDir(item.getId()).getParent()), true);

            }
        }, "ARTICLES_" + item.getIssueCode(), url, // url
                destinationFile, headerParams, new int[]{200, 404});

    }

    @Override
    public IssueDownloadRunnable downloadIssueRaster(final ICatalogItem item, String ratio,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueRaster");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }

        HashMap<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null)
            defaultParams.put("auth_id", authId);

        onPrepareDownloadIssueRaster(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssueRasterRoute(item.getIssueCode(), ratio, defaultParams);

        XRLog.d("downloadIssueSearchData URL " + url);

        // The ratio appears in the route, the local file name and the unzip directory. For
        // example, ratio 2x yields <issueCode>_raster2x.zip, extracted into the rasters directory
        // for 2x.
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_raster"
                + ratio + ".zip");
        // Anonymous classes before Java 8 may capture only final locals, and ratio is not declared
        // final, so the unzip callback reads this copy.
        final String rasterRatio = ratio;
        return new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File destinationFile) {
                File jpgDir = mFileManager.getIssueRastersDir(item.getId(), rasterRatio);
                mFileManager.unzip(destinationFile, jpgDir, true);
            }
        }, "RASTERS_" + item.getIssueCode() + "_" + ratio, url, destinationFile, headerParams);
    }

    @Override
    public IssueDownloadRunnable downloadIssueSearchData(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssueSearchData");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }
        HashMap<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        onPrepareDownloadIssueSearchData(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssueSearchdataRoute(item.getIssueCode(), defaultParams);
        XRLog.d("downloadIssueSearchData URL : " + url);

        // Saved as <issueCode>_terms.zip and extracted into the databases directory shared with
        // the issue descriptor.
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_terms.zip");
        return new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File destinationFile) {
                mFileManager.unzip(destinationFile, mFileManager.getIssueDatabasesDir(item.getId()), true);

            }
        }, "SEARCHDATA_" + item.getIssueCode(), url, // url
                destinationFile, headerParams);

    }

    @Override
    public IssueDownloadRunnable downloadIssuePagesZip(final ICatalogItem item,
            final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable,
            HashMap<String, String> queryStringParams) {
        XRLog.d("downloadIssuePagesZip");
        Map<String, String> defaultParams = getDefaultParams(conf.getCatalogPlatform());
        if (queryStringParams != null) {
            defaultParams.putAll(queryStringParams);
        }

        HashMap<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            defaultParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        defaultParams.put("sku", item.getSku());
        if (authId != null) {
            defaultParams.put("auth_id", authId);
        }
        // Same pdf or vpp choice as downloadIssuePagePdf; it becomes the last path segment of the
        // pages route.
        String type = "pdf";
        if (mCipheredContents) {
            type = "vpp";
        }

        onPrepareDownloadIssuePagesZip(defaultParams, headerParams);
        injectTestParams(defaultParams, headerParams);
        String url = getServerBaseUrl(item.getId()) + getIssuePagesRoute(item.getIssueCode(), type, defaultParams);
        XRLog.d("downloadIssuePagesZip URL : " + url);
        File destinationFile = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode()
                + "_pages.zip");
        return new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File destinationFile) {
                // Any existing page folder is deleted first, so files from an earlier download do
                // not remain next to the newly extracted ones.
                if (mFileManager.getIssuePdfDir(item.getId()).exists()) {
                    FileManager.deleteRecursive(mFileManager.getIssuePdfDir(item.getId()));
                }
                File parent = new File(mFileManager.getIssuePdfDir(item.getId()).getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                String name = "pdf";
                if (mCipheredContents) {
                    name = "vpp";
                }

                // listFile is the folder named pdf or vpp next to the page folder. It is created
                // before extraction, and extraction targets their common parent.
                File listFile = new File(mFileManager.getIssuePdfDir(item.getId()).getParent(), name);
                if (!listFile.exists()) {
                    listFile.mkdirs();
                }

                mFileManager.unzip(destinationFile, new File(mFileManager.getIssuePdfDir(item.getId()).getParent()),
                        true);

                XRLog.d("rename list files: " + listFile.list());
                XRLog.d("rename %s in %s", listFile.getAbsolutePath(), mFileManager.getIssuePdfDir(item.getId())
                        .getAbsolutePath());
                // When getIssuePdfDir already resolves to that same pdf or vpp folder, the files
                // are already in place and no rename happens.
                if (!listFile.equals(mFileManager.getIssuePdfDir(item.getId()))) {
                    listFile.renameTo(mFileManager.getIssuePdfDir(item.getId()));
                    XRLog.d("rename list files: " + mFileManager.getIssuePdfDir(item.getId()));
                }
            }
        }, "PAGES_" + item.getIssueCode(), url, // url
                destinationFile, headerParams);

    }

    @Override
    public DownloadRunnable getCDNCodes(ICatalogItem item) {
        XRLog.d("getCDNCodes");
        // This request goes to the user-management base URL and asks for format=json. The runnable
        // gets no destination file and no progress callback, and injectTestParams is not called
        // after the hook.
        Map<String, String> queryStringParams = getDefaultParams(conf.getCatalogPlatform());
        queryStringParams.put("sku", item.getSku());
        queryStringParams.put("format", "json");
        String authId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        if (authId != null)
            queryStringParams.put("auth_id", authId);
        Map<String, String> headerParams = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            queryStringParams.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }
        onPrepareGetCDNCodes(queryStringParams, headerParams);
        String url = conf.getUserManagementBaseUrl() + getCDNCodesRoute(item.getIssueCode(), queryStringParams);
        XRLog.d("getCDNCodes URL : " + url);
        return new DownloadRunnable("CDN_CODES_" + item.getIssueCode(), url, // url
                null, null, headerParams);
    }

    @Override
    public void onPrepareGetCDNCodes(Map<String, String> queryStringParams, Map<String, String> headerParams) {
    }

    public String getCDNCodesRoute(String issueCode, Map<String, String> queryStringParams) {
        // Only the issue code is encoded; for example, issue code A B becomes
        // /getCDNCodes/issue/A+B?... .
        return String.format(CDN_CODES, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getCatalogRoute(String appId, Map<String, String> queryStringParams) {
        // appId is inserted as given, without URL-encoding, unlike the issue-code routes.
        return String.format(CATALOG, appId) + getQueryString(queryStringParams);
    }

    @Override
    public String getExternalCatalogRoute(Map<String, String> queryStringParams) {
        // EXTERNAL_CATALOG has no format specifiers, so String.format returns it unchanged.
        return String.format(EXTERNAL_CATALOG) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueRoute(String issueCode, Map<String, String> queryStringParams) {
        // The added slash puts the query right after a trailing slash: issue code X1 gives
        // /issue/X1/?... .
        return String.format(ISSUE, encodeUtf8(issueCode)) + "/" + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueBaseRoute(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_BASE, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssuePagesRoute(String issueCode, String format, Map<String, String> queryStringParams) {
        // format fills the second segment, pdf or vpp as chosen by downloadIssuePagesZip; it is
        // not URL-encoded.
        return String.format(ISSUE_PAGES, encodeUtf8(issueCode), format) + getQueryString(queryStringParams);
    }

    /**
     * Return the issue page route.
     * 
     * @param issueCode
     *            the issue code
     * @param page
     *            the page
     * @param format
     *            the page format
     * @param resolution
     *            the resolution
     * @param queryStringParams
     *            the query parameters map
     * @return the route of the page
     */
    @Override
    public String getIssuePageRoute(String issueCode, String page, String format, String resolution,
            Map<String, String> queryStringParams) {
        // page, format and resolution are inserted without encoding. For example, code X1, page
        // 12, format pdf and resolution hd give /issue/X1/page/12/pdf/hd.
        return String.format(ISSUE_PAGE, encodeUtf8(issueCode), page, format, resolution)
                + getQueryString(queryStringParams);
    }

    @Override
    public String getIssuePagePreviewRoute(String issueCode, String page, String format, String resolution,
            Map<String, String> queryStringParams) {
        // Same template and arguments as getIssuePageRoute, so in this class the preview and
        // normal page routes are identical strings.
        return String.format(ISSUE_PAGE, encodeUtf8(issueCode), page, format, resolution)
                + getQueryString(queryStringParams);
    }

    @Override
    public String getIssuePdfsSizeRoute(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_PAGES_SIZE, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueCoverRoute(String issueCode, String resolution, Map<String, String> queryStringParams) {
        // resolution is inserted without URL-encoding; only the issue code is encoded.
        return String.format(ISSUE_COVER, encodeUtf8(issueCode), resolution) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueExtrasRoute(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_EXTRAS, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueExtrasResourceRoute(String issueCode, String filename, Map<String, String> queryStringParams) {
        // filename is inserted as given, without URL-encoding.
        return String.format(ISSUE_EXTRAS_RESOURCE, encodeUtf8(issueCode), filename)
                + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueExtrasCommon(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_EXTRAS_COMMON, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueExtrasPage(String issueCode, String pagePosition, Map<String, String> queryStringParams) {
        return String.format(ISSUE_EXTRAS_PAGE, encodeUtf8(issueCode), pagePosition)
                + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueArticlesRoute(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_ARTICLES, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueRasterRoute(String issueCode, String resolution, Map<String, String> queryStringParams) {
        return String.format(ISSUE_RASTER, encodeUtf8(issueCode), resolution) + getQueryString(queryStringParams);
    }

    @Override
    public String getIssueSearchdataRoute(String issueCode, Map<String, String> queryStringParams) {
        return String.format(ISSUE_SEARCHDATA, encodeUtf8(issueCode)) + getQueryString(queryStringParams);
    }

    @Override
    public String getSendReceiptsRoute(Map<String, String> queryStringParams) {
        // This constant and the two below have no placeholders, so each is concatenated directly
        // with the query string.
        return SEND_RECEIPTS + getQueryString(queryStringParams);
    }

    @Override
    public String getGetAuthorizationsRoute(Map<String, String> queryStringParams) {
        return GET_AUTHORIZATIONS + getQueryString(queryStringParams);
    }

    @Override
    public String getActiveSubscriptions(Map<String, String> queryStringParams) {
        return GET_ACTIVE_SUBSCRIPTIONS + getQueryString(queryStringParams);
    }

    @Override
    public String getAdvertisingDescriptorDownloadRoute(String appId, Map<String, String> queryStringParams) {
        // appId is inserted without URL-encoding.
        return String.format(ADVERTISING_DESCRIPTOR, appId) + getQueryString(queryStringParams);
    }

    @Override
    public String getAdvertisingBannerDownloadRoute(String appId, String setName, String fileName,
            Map<String, String> queryStringParams) {
        // The third argument fills the last segment; downloadBanner passes the banner version
        // here.
        return String.format(ADVERTISING_BANNER, appId, setName, fileName) + getQueryString(queryStringParams);
    }

    @Override
    public String getDownloadTicketRoute(String issueCode, Map<String, String> queryStringParams) {
        // issueCode is not encoded here, unlike getIssueRoute, and a slash precedes the query.
        return String.format(GET_DOWNLOAD_TICKET, issueCode) + "/" + getQueryString(queryStringParams);
    }

    @Override
    public String getDownloadConfigurationRoute(String appId, Map<String, String> queryStringParams) {
        // appId fills the application segment; in updateConfiguration the parameters come from
        // getDefaultUpdateConfParams.
        return String.format(UPDATE_CONFIGURATION, appId) + getQueryString(queryStringParams);
    }

    @Override
    public Map<String, String> getDefaultParams(String platform) {
        // A new map is built on each call, so callers can add or replace entries without affecting
        // other requests.
        Map<String, String> defaultParams = new HashMap<String, String>();
        defaultParams.put("device_id", androidDeviceId);
        defaultParams.put("platform", platform);
        defaultParams.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
        defaultParams.put("app_version", VPUtilities.getAppVersionName());
        defaultParams.put("device_model", VPUtilities.getDeviceModel());
        defaultParams.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());
        defaultParams.put("domain", VPApplication.getInstance().getVPConfiguration().getDomain());
        // The test-catalog check goes through the application's registered web service rather than
        // this instance, so that object's isTestCatalogActive and credentials decide. type is test
        // with the stored password when a test catalog is active, and production otherwise.
        if (VPApplication.getInstance().getWebservice().isTestCatalogActive()) {
            defaultParams.put("type", "test");
            defaultParams.put("test_password",
                    VPApplication.getInstance().getWebservice().getCatalogCredentials().second);
        }
        else {
            defaultParams.put("type", "production");
        }
        return defaultParams;
    }

    @Override
    public Map<String, String> getDefaultUpdateConfParams(String platform, int confVersion) {
        Map<String, String> defaultParams = new HashMap<String, String>();
        defaultParams.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
        defaultParams.put("app_version", VPUtilities.getAppVersionName());
        defaultParams.put("device_id", androidDeviceId);
        defaultParams.put("platform", platform);
        defaultParams.put("v", String.valueOf(confVersion));
        defaultParams.put("device_brand", Build.MANUFACTURER);
        defaultParams.put("device_model", Build.MODEL);
        // Tablet detection uses the isTablet boolean resource, the same one getResourcesIdentifier
        // uses for its prefix.
        defaultParams.put("device_type",
                VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet) ? "tablet" : "smartphone");
        defaultParams.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());
        defaultParams.put("language", getDeviceLanguageString());
        // Every identifier getResourcesIdentifier can return is a key of
        // FALLBACK_RESOURCES_IDENTIFIER, so this lookup always finds a list. For example, a phone
        // at 480 dpi gives xxxhdpi and sends xxxhdpi,xxhdpi.
        defaultParams.put("resources", FALLBACK_RESOURCES_IDENTIFIER.get(getResourcesIdentifier()));
        return defaultParams;
    }

    /**
     * Return the resources identifier matching the device density, prefixed with "sw533dp-" on tablets.
     */
    private static String getResourcesIdentifier() {
        String prefix = "";
        if (VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
            prefix = "sw533dp-";
        }
        int densityDpi = VPApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        // The thresholds are upper bounds checked in order: up to 160 gives mdpi, up to 213 hdpi,
        // up to 320 xhdpi, up to 400 xxhdpi, and anything above 400 xxxhdpi. Example: 240 dpi is
        // above 213 and at most 320, so it yields xhdpi, or sw533dp-xhdpi on a tablet.
        if (densityDpi <= 120) {
            return prefix + "mdpi";
        }
        else if (densityDpi <= 160) {
            return prefix + "mdpi";
        }
        else if (densityDpi <= 213) {
            return prefix + "hdpi";
        }
        else if (densityDpi <= 320) {
            return prefix + "xhdpi";
        }
        else if (densityDpi <= 400) {
            return prefix + "xxhdpi";
        }
        else if (densityDpi <= 560) {
            return prefix + "xxxhdpi";
        }
        else {
            return prefix + "xxxhdpi";
        }
    }

    private static String getDeviceLanguageString() {
        // Only the language code of the default locale is sent, without the country; for example,
        // en for an English locale in any region.
        return Locale.getDefault().getLanguage();
    }

    public static final String getQueryString(Map<String, String> queryStringParams) {
        // Always starts with a question mark, even for a null or empty map, so every route built
        // here ends with at least one.
        return "?" + composeQueryString(queryStringParams);
    }

    public static final String composeQueryString(Map<String, String> queryStringParams) {
        if (queryStringParams == null) {
            return "";
        }
        // For the HashMaps built in this class, entries come out in hash order rather than
        // insertion order, so parameter order in the URL is not fixed.
        Iterator<String> keys = queryStringParams.keySet().iterator();
        StringBuilder sb = new StringBuilder("");
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Only values are URL-encoded; keys are appended as given. Example: sku=AB 12 and
                // format=json compose to sku=AB+12&format=json, or the same pairs in the other
                // order.
                sb.append(key + "=" + URLEncoder.encode(queryStringParams.get(key), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                sb.append(key + "=" + queryStringParams.get(key));
            }
            // The separator is added only when another key follows, so there is never a trailing
            // ampersand.
            if (keys.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    protected static String encodeUtf8(String noUtfString) {
        String utf8String;
        try {
            // Every Java platform must support UTF-8, so the raw-string fallback is not expected
            // to run. Example: issue code A/B 1 becomes A%2FB+1, which stays a single path
            // segment.
            utf8String = URLEncoder.encode(noUtfString, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            utf8String = noUtfString;
        }
        return utf8String;
    }

}
