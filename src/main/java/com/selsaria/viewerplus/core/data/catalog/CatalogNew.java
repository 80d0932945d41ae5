/*
 * Keeps an in-memory catalog for one app id. On construction, or on a later init, it loads
 * releases, purchase authorizations, magazine editions, magazines with their subscriptions, and
 * all issues from the catalog and application data sources. From these it builds lookup maps,
 * per-magazine issue lists, panel lists, the kiosk panels and the carousel. Many read methods
 * answer from these caches when the requested app id is this catalog's own, and ask the data
 * sources otherwise. Issue lists pass through one filter chain (language, then authorization, then
 * edition), and issue state combines the download referee's status, local issue properties,
 * purchase data and release rules.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.comparator.ReleaseDateComparator;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.LocalIssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchaseCase;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The constructor calls the overridable onCreate hooks and init() before a subclass constructor
 * body runs, so overrides must not depend on subclass fields that are assigned in that body.
 */
public class CatalogNew implements ICatalogNew {


    /**
     * Marker files inside an issue directory; they are read only while migrating old issue flags
     * into local issue properties in makeIssueCache.
     */
    private static final String CANREAD_FLAG_FILE_NAME = ".readable";

    private static final String DOWNLOADED_FLAG_FILE_NAME = ".check";
    private static final String PREVIEW_DOWNLOADED_FLAG_FILE_NAME = ".prw";

    /**
     * Preference file names; both files key their entries as appId + "_" + issueId, one storing
     * need-update booleans and the other export dates as millisecond strings.
     */
    private static final String ISSUES_NEED_UPDATE = "issues_updates";
    private static final String ISSUES_DATE = "issues_date";

    /**
     * Category item types; getValue() is compared with ICategoryItem.getType() when the kiosk
     * splits a category's children into issue codes and magazine ids, and is passed as the type of
     * each KioskCatalogItem.
     */
    public enum ItemType {
        ISSUE("issue"),
        MAGAZINE("magazine");


        private final String mItemType;

        ItemType(String itemtype) {
            mItemType = itemtype;
        }

        public String getValue() {
            return mItemType;
        }
    }

    protected Context mContext;
    protected VPConfiguration mConfig;

    private String appId;
    /**
     * Every issue of this app in the order the data source returns it; rebuilt by makeIssueCache
     * and also used as the panel list for VP_ISSUE panels with no magazine ids.
     */
    protected List<ICatalogItem> allIssues = new ArrayList<>();
    protected Map<String, IMagazine> magazinesMapping = new HashMap<>();
    /**
     * Lookups built in one pass over allIssues; when two issues share a code or SKU, the one later
     * in the list wins.
     */
    protected Map<String, ICatalogItem> mIssueByIssueCodeMapping = new HashMap<>();
    protected Map<String, ICatalogItem> mIssueBySkuMapping = new HashMap<>();
    protected Map<Long, ICatalogItem> mIssueByIdMapping = new HashMap<>();
    /**
     * Local issue properties keyed by issue id, loaded from the application data source and
     * extended lazily by getLocalIssueProperties with unsaved in-memory entries.
     */
    protected Map<Long, ILocalIssueProperties> mLocalIssueProperties = new HashMap<>();

    protected Map<String, IMagazineEdition> mEditions = new HashMap<>();
    /**
     * Editions grouped by their magazine id, in the order mEditions.values() yields them; the
     * first entry is the default edition in getSavedEditionForMagazine.
     */
    protected Map<String, List<IMagazineEdition>> mEditionsForMagazineId = new HashMap<>();
    /**
     * Issue lists per configured panel id, filled in makeIssueCache and read by getIssuesForPanel.
     */
    protected Map<String, List<ICatalogItem>> panelCatalog = new HashMap<>();

    /**
     * Issues per magazine id in allIssues order; its key set drives makeKioskCache.
     */
    protected Map<String, List<ICatalogItem>> magazinesCatalog = new HashMap<>();
    /**
     * Neither of these two maps is cleared when the kiosk cache is rebuilt, so a magazine whose
     * filtered list becomes empty keeps its earlier entry.
     */
    protected Map<String, ICatalogItem> lastIssueForeachMagazine = new HashMap<>();  //carousel: the last selected issue for each magazine, visible
    protected Map<String, ICatalogItem> lastIssueForeachMagazineKiosk = new HashMap<>();  //kiosk: the last selected issue for each magazine, visible
    protected List<ICatalogItem> carousel = new LinkedList<>();  // the issues appearing into the carousel
    //we have the possibility to show only editions for the previously selected category (Kiosk)
    protected Map<String, List<ICatalogItem>> kioskCatalog = new HashMap<>();
    /**
     * The category tree, the kiosk panels derived from its non-carousel categories, and the
     * supplement id lists per magazine id; all are replaced on each makeKioskCache.
     */
    protected List<ICategoryItem> kioskCategoryTree = new ArrayList<>();
    protected List<VPPanel> kioskPanels = new ArrayList<>();
    protected Map<String, List<String>> magazineSupplements = new HashMap<>();

    //mag to sub
    protected List<ISubscription> subscriptionList = new ArrayList<>();
    /**
     * Only magazines with at least one subscription get an entry, so lookups for other magazines
     * return null.
     */
    protected Map<String, List<ISubscription>> magazineSubscriptionsMap = new HashMap<>();

    //group sku to releases
    protected Map<String, List<IssueRelease>> mReleases = new HashMap<>();
    /**
     * Purchase case per SKU, computed by makePurchaseCase; filled for every catalog issue in
     * makeIssueCache and lazily for other items in getPurchaseCase.
     */
    protected Map<String, Pair<PurchaseCase, List<IssueRelease>>> mPurchaseCaseCache = new HashMap<>();
    /**
     * Distinct purchaseable product SKUs seen among the releases, in hash-set order.
     */
    protected List<String> mReleasesSkus = new ArrayList<>();

    /**
     * Authorization id per purchased SKU; filterOnlyAuthorizedIssues treats any SKU present here
     * as authorized.
     */
    protected Map<String, String> allAuthorizations = new HashMap<>();

    /**
     * Language code last chosen by filterIssuesByLanguage; it is overwritten on every call of that
     * filter.
     */
    protected String mCurrentFilter = "";

    protected IFileManager mFileManager;
    protected ICatalogDataSource mCatalogDataSource;
    protected IApplicationUtilsDataSource mApplicationDataSource;

    /**
     * Sentinel used both as a magazine id, meaning every magazine, and as an edition id, meaning
     * no edition filtering.
     */
    protected static final String ALL_MGZ = "all_mgz";

    /**
     * Preference files: one holds download byte counts per issue id, the other the saved edition
     * id per magazine id.
     */
    private static final String ISSUE_INFO_PREFERENCES = "issue_info";
    private static final String MAGAZINE_EDITIONS = "mag_editions";

    /**
     * Configuration and file manager must be set before init(), because the cache builders and the
     * purge step read them; postCachingRoutines needs the caches that init() has just built.
     */
    public CatalogNew(Context context, String appId) {
        mContext = context;
        this.appId = appId;
        mConfig = VPApplication.getInstance().getVPConfiguration();
        mFileManager = VPApplication.getInstance().getFileManager();
        mCatalogDataSource = onCreateCatalogDataSource();
        mApplicationDataSource = onCreateApplicationUtilsDataSource();
        init();
        postCachingRoutines();
    }

    /**
     * Overridable factories for the two data sources; both default to the shared singletons.
     */
    protected ICatalogDataSource onCreateCatalogDataSource() {
        return CatalogDataSource.getInstance();
    }

    protected IApplicationUtilsDataSource onCreateApplicationUtilsDataSource() {
        return ApplicationUtilsDataSource.getInstance();
    }

    /**
     * The order matters: makeIssueCache computes purchase cases from the releases cache, the
     * filters read authorizations, edition selection reads the editions cache, the kiosk logs
     * magazine names from magazinesMapping, and makeKioskCache iterates magazinesCatalog built by
     * makeIssueCache.
     */
    protected void init() {
        XRLog.d("init()");
        makeIssueReleasesCache();
        makeAuthorizationsCache();
        makeMagazineEditionCache();
        makeMagazinesAndSubscriptionsCache();
        makeIssueCache();
        makeKioskCache();
        XRLog.d("initialized...");
    }

    /**
     * Runs init in background and notifies the listener when it is complete
     */
    public void init(final OnInitCompleteListener lst){
        // Rebuilds every cache on the thread pool; only makeKioskCache and the kiosk getters are
        // synchronized, so other readers may see maps being replaced during the rebuild.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                CatalogNew.this.init();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so the listener is called there after all
                // caches are rebuilt.
                lst.onInitComplete();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static final String MIGRATE_ISSUE_FLAGS = "migrate_issue_flags";

    /**
     * Returns whether the old marker files were already migrated; when migration is disabled in
     * the configuration it reports true, so makeIssueCache skips the file scan.
     */
    private boolean getMigrateIssueFlags() {
        if (VPConfiguration.getInstance().isMigrationFromOldFileSystemEnabled()) {
            SharedPreferences mPrefs = VPApplication.getInstance().getSharedPreferences(MIGRATE_ISSUE_FLAGS, Context.MODE_PRIVATE);
            return mPrefs.getBoolean("migrated", false);
        }

        // Reporting true here makes makeIssueCache treat migration as done.
        return true;   //you cannot migrate
    }

    /**
     * commit() writes synchronously, so the flag is on disk before makeIssueCache returns.
     */
    private void setMigrateIssueFlags() {
        SharedPreferences mPrefs = VPApplication.getInstance().getSharedPreferences(MIGRATE_ISSUE_FLAGS, Context.MODE_PRIVATE);
        mPrefs.edit().putBoolean("migrated", true).commit(); //synchronous
    }

    /**
     * researches a saved edition for a magazine
     */
    @Override
    public String getSavedEditionForMagazine(String magazineId) {
        SharedPreferences mPrefs = VPApplication.getInstance().getSharedPreferences(MAGAZINE_EDITIONS, Context.MODE_PRIVATE);
        List<ICatalogItem> issuesForEdition;
        String editionId;
        XRLog.d("mEditionsForMagazineId(" + magazineId + ") " + mEditionsForMagazineId);
        // The default edition is the magazine's first edition, or ALL_MGZ when the magazine has
        // none.
        if (mEditionsForMagazineId.get(magazineId) == null) {
            editionId = ALL_MGZ;  //all editions
        } else {
            editionId = mEditionsForMagazineId.get(magazineId).get(0).getId(); //first edition
        }
        String savedEditionId = editionId;
        // The saved edition replaces the default only when saving editions is enabled; a magazine
        // with nothing stored keeps the default.
        if (VPApplication.getInstance().getVPConfiguration().isSaveEditionEnabled()) {
            savedEditionId = mPrefs.getString(magazineId, editionId);
        }

        // The emptiness check below uses the default edition, not the saved one; the ALL_MGZ
        // pseudo-magazine is checked against every issue.
        if (magazineId.equals(ALL_MGZ)) {
            issuesForEdition = applyFilterCriteria(allIssues, editionId);
        } else {
            issuesForEdition = applyFilterCriteria(magazinesCatalog.get(magazineId), editionId);
        }

        // If the default edition shows no issues, the first edition that still has issues after
        // filtering wins, ignoring the saved choice; for example, editions [e1, e2] where only e2
        // has issues yields e2, and none with issues yields ALL_MGZ.
        if (issuesForEdition != null && issuesForEdition.size() <= 0) {
            if (mEditionsForMagazineId.get(magazineId) != null) {
                for (IMagazineEdition ed : mEditionsForMagazineId.get(magazineId)) {
                    if (applyFilterCriteria(magazinesCatalog.get(magazineId), ed.getId()).size() > 0) {
                        return ed.getId();
                    }
                }
            }
            return ALL_MGZ;
        }

        return savedEditionId;
    }

    /**
     * Saves the edition and rebuilds the kiosk cache to reload the issues (Kiosk and carousel)
     */
    @Override
    public void saveEditionForMagazine(String magazineId, String editionId) {
        // Does nothing unless saving editions is enabled, and saves nothing when the chosen
        // edition has no visible issues after filtering.
        if (VPApplication.getInstance().getVPConfiguration().isSaveEditionEnabled()) {
            SharedPreferences mPrefs = VPApplication.getInstance().getSharedPreferences(MAGAZINE_EDITIONS, Context.MODE_PRIVATE);
            List<ICatalogItem> calogList = magazinesCatalog.get(magazineId);
            List<ICatalogItem> issuesForEdition;

            if (magazineId.equals(ALL_MGZ)) {
                issuesForEdition = applyFilterCriteria(allIssues, editionId);
            } else {
                issuesForEdition = applyFilterCriteria(magazinesCatalog.get(magazineId), editionId);
            }
            ICatalogItem item = null;

            // The first filtered issue becomes the carousel entry for its magazine before the
            // kiosk cache is rebuilt.
            if (issuesForEdition != null && issuesForEdition.size() > 0) {
                item = issuesForEdition.get(0);
            }

            if (item != null) {
                XRLog.d("saving issue " + item + " -> lastIssueForeachMagazine(" + item.getMagazineId() + ")");
                lastIssueForeachMagazine.put(item.getMagazineId(), item);
                // The preference must be written before makeKioskCache, because the rebuild reads
                // it back through getSavedEditionForMagazine.
                mPrefs.edit().putString(magazineId, editionId).commit(); //synchronous, to wait for saving
                XRLog.d("lastIssueForeachMagazine " + lastIssueForeachMagazine);
                makeKioskCache();
            }
        }
    }

    private void makeMagazineEditionCache(){
        // Groups every edition by its magazine id; a fresh map is built, so editions removed from
        // the data source disappear.
        mEditions = mCatalogDataSource.getMagazineEditions(appId);
        mEditionsForMagazineId = new HashMap<>();
        for (IMagazineEdition ed: mEditions.values()) {
            XRLog.d("Edition - " + ed.getName());
            // Creates a list the first time a magazine id is seen, then appends each further
            // edition for it.
            if (mEditionsForMagazineId.get(ed.getMagazineId()) == null) {
                mEditionsForMagazineId.put(ed.getMagazineId(), new LinkedList<IMagazineEdition>());
            }
            mEditionsForMagazineId.get(ed.getMagazineId()).add(ed);
        }
        XRLog.d("EditionsForMagazineId - " + mEditionsForMagazineId);
    }

    private void makeIssueCache() {
        // The lookups and magazinesCatalog are recreated, while panelCatalog and
        // mPurchaseCaseCache only have entries overwritten.
        mIssueByIssueCodeMapping = new HashMap<>();
        mIssueBySkuMapping = new HashMap<>();
        mIssueByIdMapping = new HashMap<>();
        magazinesCatalog = new HashMap<>();

        mLocalIssueProperties = mApplicationDataSource.getAllIssueLocalProperties();
        Set<String> tutto = new HashSet<>();
        allIssues = mCatalogDataSource.getIssues(appId);
        List<ILocalIssueProperties> allProps = new ArrayList<>();
        // Read once before the loop so every issue in this pass makes the same migrate-or-skip
        // decision.
        boolean migrateIssueFlag = getMigrateIssueFlags();

        for(ICatalogItem issue : allIssues) {
            mIssueByIdMapping.put(issue.getId(), issue);
            mIssueByIssueCodeMapping.put(issue.getIssueCode(), issue);
            mIssueBySkuMapping.put(issue.getSku(), issue);
            // makePurchaseCase reads mReleases, so makeIssueReleasesCache must already have run.
            mPurchaseCaseCache.put(issue.getSku(), makePurchaseCase(issue));
            // tutto records the magazine ids already seen, so each magazine gets one list, created
            // on its first issue.
            if (!tutto.contains(issue.getMagazineId())) {
                tutto.add(issue.getMagazineId());
                magazinesCatalog.put(issue.getMagazineId(), new ArrayList<ICatalogItem>());
            }
            magazinesCatalog.get(issue.getMagazineId()).add(issue);

            // For each issue, the presence of the three marker files sets the readable, downloaded
            // and previewed flags on its local properties.
            if(!migrateIssueFlag) {
                //migrate the old flag files into the local issue properties
                File downloadedFlag = new File(mFileManager.getIssueDir(issue.getId())+ File.separator + DOWNLOADED_FLAG_FILE_NAME);
                File canReadFlag = new File(mFileManager.getIssueDir(issue.getId()) + File.separator + CANREAD_FLAG_FILE_NAME);
                File previewedFlag = new File(mFileManager.getIssueDir(issue.getId()) + File.separator + PREVIEW_DOWNLOADED_FLAG_FILE_NAME);
                allProps.add(getLocalIssueProperties(issue.getId()).setReadable(canReadFlag.exists()).setDownloaded(downloadedFlag.exists()).setPreviewed(previewedFlag.exists()));
            }
        }

        // The flag is read again; during a first migration it is still false, so all collected
        // properties are written in one batch and the flag is set so later inits skip the scan.
        if(!getMigrateIssueFlags()) {
            mApplicationDataSource.insertOrUpdateMultipleLocalIssueProperties(allProps);
            setMigrateIssueFlags();
        }

        // Only panels typed VP_ISSUE or VP_DEMO get a panelCatalog entry here; other panel types
        // are resolved in getIssuesForPanel or not at all.
        if (VPConfiguration.getInstance().getPanelConfiguration() != null && VPConfiguration.getInstance().getPanelConfiguration().getPanels() != null) {
            for (VPPanel curPanel : VPConfiguration.getInstance().getPanelConfiguration().getPanels()) {
                if (curPanel.getItemType().equals("VP_ISSUE")) {
                    // A panel without magazine ids shares the allIssues list itself; one with ids
                    // gets a fresh data source query passed through applyOrderCriteria.
                    if (curPanel.getMagazineIds().isEmpty()) {
                        panelCatalog.put(curPanel.getId(), allIssues);
                    } else {
                        String[] magIds = curPanel.getMagazineIds().toArray(new String[0]);
                        panelCatalog.put(curPanel.getId(), applyOrderCriteria(mCatalogDataSource.getIssues(appId, magIds)));

                    }
                } else if (curPanel.getItemType().equals("VP_DEMO")) {
                    // Demo panels list issues of the app id stored in the "login" preferences, not
                    // this catalog's app id.
                    SharedPreferences mPrefs = VPApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
                    String demoAppId = mPrefs.getString("appId", "");
                    XRLog.d("init() - Founded my demos section: " + demoAppId);
                    List<ICatalogItem> demoItems = applyOrderCriteria(mCatalogDataSource.getIssues(demoAppId));
                    panelCatalog.put(curPanel.getId(), demoItems);
                }
            }
        }
    }

    /**
     * the last selected issue of each magazine
     */
    private synchronized void makeKioskCache() {
        // Picks each magazine's edition, then stores the first visible issue for that edition in
        // the kiosk map and the carousel map.
        for (String mag : magazinesCatalog.keySet()) {
            String editionId = getSavedEditionForMagazine(mag);
            addKioskEntryForMagazineAndEdition(mag, editionId);
            addCarouselEntryForMagazineAndEdition(mag, editionId);
        }

        // The category tree must be built after the kiosk entries above, because its optional
        // all-categories node lists one child per kiosk entry.
        kioskPanels = new ArrayList<>();
        //mapping to allow the kiosk to easy differentiate the kiosk category panels from the main kiosk panels
        kioskCategoryTree = createKioskCategoryTree(VPDeviceUtils.getDeviceLanguage());
        Map<String,List<String>> mIssueCategoryMapping = new HashMap<>();
        // The carousel is rebuilt from scratch on every call, while the per-magazine maps are not.
        carousel.clear();
        for (ICategoryItem item : kioskCategoryTree) {
            List<String> magazineIdsArrayList = new LinkedList<>();
            List<String> issuesCodes = new LinkedList<>();
            XRLog.d("Category : " + item.getCategoryName());
            for (ICategoryItem i : item.getChilds()) {
                XRLog.d("Item : " + i.getCategoryName() + " - Type: " + i.getType() + " - " + i.getMagazineId());
                // Children typed "issue" carry an issue code in getMagazineId(); every other type
                // is treated as a magazine id.
                if (i.getType().equals(ItemType.ISSUE.getValue()))
                    issuesCodes.add(i.getMagazineId());
                else
                    magazineIdsArrayList.add(i.getMagazineId());
            }

            // A category typed "carousel" fills the carousel instead of becoming a panel;
            // magazines contribute their carousel entry and issue codes their cached issue.
            if (item.getType().equalsIgnoreCase("carousel")) {
                XRLog.d("CAROUSEL!!!!!!!!!!!");
                for (String magazineId : magazineIdsArrayList) {
                    ICatalogItem iss = lastIssueForeachMagazine.get(magazineId);
                    XRLog.d("CarouselIssue from magazineIds" + iss);
                    // A magazine without a carousel entry, or an unknown issue code below, adds a
                    // null element.
                    carousel.add(iss);
                }
                for (String issueCode : issuesCodes) {
                    ICatalogItem iss = mIssueByIssueCodeMapping.get(issueCode);
                    XRLog.d("CarouselIssue from issueCodes" + iss);
                    carousel.add(iss);
                }
                XRLog.d("CAROUSEL " + carousel);
            } else {
                // Every other category becomes a VP_ISSUE panel keyed by the category id, with its
                // magazine ids and its name under the DEFAULT_LANG key; its issue codes are kept
                // aside per panel id.
                Map<String, String> hash = new HashMap<>();
                hash.put("DEFAULT_LANG", item.getCategoryName());
                VPPanel temp = new VPPanel(String.valueOf(item.getId()),
                        "VP_ISSUE", true, magazineIdsArrayList,
                        hash
                        , null);
                kioskPanels.add(temp);
                mIssueCategoryMapping.put(temp.getId(),issuesCodes);
            }
        }

        // For each kiosk panel, the items from issue codes come first, each wrapped as an "issue"
        // KioskCatalogItem, then one "magazine" item per magazine with a kiosk entry.
        kioskCatalog = new HashMap<>();
        ReleaseDateComparator comp = new ReleaseDateComparator();
        for (int j = 0; j < kioskPanels.size(); j++) {
            VPPanel key = kioskPanels.get(j);
            List<ICatalogItem> sect = new ArrayList<>();
            if (mIssueCategoryMapping.get(key.getId()) != null)
                for (String issueCode : mIssueCategoryMapping.get(key.getId())) {
                    // Looked up with the configured app id; when that equals this catalog's id the
                    // code map is used, otherwise the data source.
                    ICatalogItem iss = getIssueWithIssueCode(mConfig.getAppId(), issueCode);
                    if (iss != null)
                        sect.add(new KioskCatalogItem(iss, ItemType.ISSUE.getValue()));
                }
            for (int i = 0; i < key.getMagazineIds().size(); i++) {
                String curMag = key.getMagazineIds().get(i);
                ICatalogItem curIss = lastIssueForeachMagazineKiosk.get(curMag);
                if (curIss != null) {
                    sect.add(new KioskCatalogItem(curIss, ItemType.MAGAZINE.getValue()));
                    // The list is sorted by ReleaseDateComparator only after a magazine item is
                    // added, so a panel holding only issue codes keeps the category order.
                    Collections.sort(sect, comp);
                }
            }
            kioskCatalog.put(key.getId(), sect);
        }
        // Supplements are reloaded from the data source on every kiosk rebuild.
        magazineSupplements = mCatalogDataSource.getMagazineSupplements(appId);
        XRLog.i("supplements " + magazineSupplements);
        XRLog.d("kioskPanels " + kioskPanels);
        XRLog.d("kioskCatalog " + kioskCatalog);
        XRLog.d("kioskCategoryTree "+kioskCategoryTree);
    }

    /**
     * Stores the first issue of the magazine for the edition after filtering; with no visible
     * issue, any earlier kiosk entry for the magazine stays.
     */
    protected void addKioskEntryForMagazineAndEdition(String mag, String editionId) {
        List<ICatalogItem> m = magazinesCatalog.get(mag);
        List<ICatalogItem> catalog = applyFilterCriteria(m, editionId);
        ICatalogItem issue_e;
        // The magazine id must be present in magazinesMapping, because this log line calls
        // getName() on the lookup result.
        XRLog.d("Filtered issues for magazine (Kiosk)    " + magazinesMapping.get(mag).getName() + " - " + catalog);
        if (catalog != null && catalog.size() > 0)
            issue_e = catalog.get(0);
        else
            issue_e = null;
        if (issue_e != null)
            lastIssueForeachMagazineKiosk.put(issue_e.getMagazineId(), issue_e);
    }

    /**
     * Same selection as the kiosk entry, but it writes the carousel map that
     * saveEditionForMagazine also updates.
     */
    protected void addCarouselEntryForMagazineAndEdition(String mag, String editionId) {
        ICatalogItem issue;
        List<ICatalogItem> m = magazinesCatalog.get(mag);
        XRLog.d("Saved edition for magazine " + magazinesMapping.get(mag).getName() + " editionId:" + editionId);
        List<ICatalogItem> catalogList = applyFilterCriteria(m, editionId);
        XRLog.d("Filtered issues for magazine (Carousel) " + magazinesMapping.get(mag).getName() + " - " + catalogList);
        if (catalogList != null && catalogList.size() > 0)
            issue = catalogList.get(0);
        else
            issue = null;
        if (issue != null)
            lastIssueForeachMagazine.put(issue.getMagazineId(), issue);
    }



    /**
     * magazinesMapping is only added to and never cleared; subscriptions are fetched for the
     * configured store and matched to magazines by comparing ids.
     */
    private void makeMagazinesAndSubscriptionsCache() {
        magazineSubscriptionsMap = new HashMap<>();
        List<IMagazine> magazines = mCatalogDataSource.getMagazines(appId);
        subscriptionList = mCatalogDataSource.getSubscriptions(appId, mConfig.getStore().getWSStoreString());
        for (IMagazine mag : magazines) {
            magazinesMapping.put(mag.getId(), mag);
            List<ISubscription> subs = new ArrayList<>();
            for (ISubscription sub : subscriptionList) {
                if (mag.getId().equals(sub.getMagazine())) {
                    subs.add(sub);
                }
            }
            // Empty subscription lists are not stored, keeping the rule that absent magazines have
            // no subscriptions.
            if (subs.size() > 0) {
                magazineSubscriptionsMap.put(mag.getId(), subs);
            }
        }
        XRLog.d("magazineSubs: " + magazineSubscriptionsMap);
    }

    /**
     * Builds mReleases, keyed by group SKU, with one IssueRelease per distinct product SKU inside
     * each group.
     */
    private void makeIssueReleasesCache() {
        mReleases = new HashMap<>();
        mReleasesSkus = new ArrayList<>();
        // Releases for the store "all" are fetched together with those for the configured store.
        List<IPurchaseableProductRelease> releases = mCatalogDataSource.getPurchaseableProductRelease(appId, new String[]{"all", mConfig.getStore().getWSStoreString()});
        Set<String> releaseSkus = new HashSet<>();
        Map<String, List<IPurchaseableProductRelease>> groupSkuMapped = new HashMap<>();
        // For example, r1 (group G, product P1), r2 (G, P1) and r3 (G, P2) group as G -> [r1, r2,
        // r3], and the SKU set becomes {P1, P2}.
        for (IPurchaseableProductRelease cur : releases) {
            releaseSkus.add(cur.getPurchaseableProductSku());
            if (groupSkuMapped.get(cur.getGroupSku()) == null) {
                groupSkuMapped.put(cur.getGroupSku(), new LinkedList<IPurchaseableProductRelease>());
            }
            groupSkuMapped.get(cur.getGroupSku()).add(cur);
        }
        // Continuing the example, G splits into P1 -> [r1, r2] and P2 -> [r3], which gives
        // mReleases[G] = [IssueRelease(r1, r2), IssueRelease(r3)].
        for (String groupSku : groupSkuMapped.keySet()) {
            Map<String, List<IPurchaseableProductRelease>> releaseIdMapped = new HashMap<>();
            for (IPurchaseableProductRelease cur : groupSkuMapped.get(groupSku)) {
                if (releaseIdMapped.get(cur.getPurchaseableProductSku()) == null) {
                    releaseIdMapped.put(cur.getPurchaseableProductSku(), new ArrayList<IPurchaseableProductRelease>());
                }
                releaseIdMapped.get(cur.getPurchaseableProductSku()).add(cur);
            }


            for (String release : releaseIdMapped.keySet()) {
                if (mReleases.get(groupSku) == null) {
                    mReleases.put(groupSku, new ArrayList<IssueRelease>());
                }
                mReleases.get(groupSku).add(new IssueRelease(releaseIdMapped.get(release)));
            }
        }
        // mReleasesSkus is recreated at the top of this method, so the SKUs are not added twice
        // across inits.
        mReleasesSkus.addAll(releaseSkus);
    }

    /**
     * Replaces the map from the data source; callers that write authorizations call this again to
     * keep getAuthorizationId current.
     */
    private void makeAuthorizationsCache() {
        allAuthorizations = mApplicationDataSource.getAllAuthorizations();
    }

    private void postCachingRoutines(){

        // An issue is purged when its local properties say downloaded but its id is missing from
        // the current catalog.
        if (mConfig.isOldIssuePurgeEnabled()) {
             /*Code to purge the old issues*/
            List<Long> mIssuesToPurge = new ArrayList<>();
            // With an empty catalog nothing is selected, so a catalog that failed to load does not
            // mark every downloaded issue.
            if (mIssueByIdMapping.keySet().size() > 0) {
                for (Long issueId : mLocalIssueProperties.keySet()) {
                    if (mIssueByIdMapping.get(issueId) == null && mLocalIssueProperties.get(issueId).isDownloaded()) {
                        mIssuesToPurge.add(issueId);
                    }
                }
            }
            // Each AsyncTask instance can be executed only once; this one is started only from the
            // constructor through this method.
            mPurgeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIssuesToPurge.toArray(new Long[0]));
        }
    }

    /**
     * Hook to order the issues; returns them unchanged
     */
    protected List<ICatalogItem> applyOrderCriteria(List<ICatalogItem> catalogList) {
        // Subclasses may reorder; makeIssueCache applies it to panels with magazine ids and to
        // demo panels.
        return catalogList;
    }

    /**
     * to merge filterIssuesByEdition and filterIssuesByLanguage
     */
    protected List<ICatalogItem> applyFilterCriteria(List<ICatalogItem> catalogList, String currentEditionId) {
        // Language filtering runs first, then authorization, and edition filtering always runs
        // last.
        if (mConfig.isContentsLocalizationEnabled()) {
            catalogList = filterIssuesByLanguage(catalogList);
        }
        if (mConfig.displayOnlyAuthorizedIssues()) {
            catalogList = filterOnlyAuthorizedIssues(catalogList);
        }
        // Each filter before this one builds a new list from its input, so they need a non-null
        // list.
        return filterIssuesByEdition(catalogList, currentEditionId);
    }

    /**
     * filters by language if contentsLocalization is enabled
     */
    private List<ICatalogItem> filterIssuesByLanguage (List<ICatalogItem> catalogList) {
        XRLog.d("filterIssuesByLanguage - getIssuesLocalized");
        String language = null;
        List<ICatalogItem> issues = new ArrayList<>();
        // Language choice, in order: the user's contents language if it is not DEFAULT and issues
        // exist in it, then the device language if available, then the configured default.
        List<String> mAvailableLanguages = getIssueLanguages();
        //Localizacion configurada por preferencia del usuario
        VPUserPreference.VPLanguage VPUserPreferenceLanguage = VPUserPreference.getContentsLanguage(mContext);
        XRLog.d("VPUserPreferenceLanguage: " + VPUserPreferenceLanguage);
        // For example, with the preference DEFAULT, device language "es" and available languages
        // [en, es], this step is skipped and the next one picks "es".
        if (VPUserPreferenceLanguage != null && !VPUserPreferenceLanguage.equals(VPUserPreference.VPLanguage.DEFAULT) && mAvailableLanguages.contains(VPUserPreferenceLanguage.getCode())) {
            language = VPUserPreferenceLanguage.getCode();
        }

        if (language == null) {
            //segun la localizacion del dispositivo
            String deviceCountryCode = Locale.getDefault().getLanguage();
            XRLog.d("deviceCountryCode: " + deviceCountryCode);
            // Locale.getDefault().getLanguage() gives a lowercase ISO code such as "en", compared
            // as is with the available codes.
            if (deviceCountryCode != null && mAvailableLanguages.contains(deviceCountryCode)) {
                language = deviceCountryCode;
            }
        }

        if (language == null) {
            //Localizacion por defecto
            language = VPUserPreference.VPLanguage.valueFromCode(mConfig.getContentsLocalizationDefault()).getCode();
            XRLog.d("getContentsLocalizationDefault(): " + mConfig.getContentsLocalizationDefault());
        }

        // Issues match by case-insensitive comparison with their language, so "ES" matches "es".
        if (language != null) {
            XRLog.d("filterIssuesByLanguage - issues for user language: " + language);
            for (ICatalogItem i : catalogList) {
                if (language.equalsIgnoreCase(i.getLanguage())) {
                    issues.add(i);
                }
            }
        } else {
            issues = catalogList;
        }
        // The chosen language is recorded even when the filter keeps no issues.
        mCurrentFilter = language;

        return issues;
    }

    /**
     * Filters the issues by magazine edition; ALL_MGZ keeps all of them.
     */
    private List<ICatalogItem> filterIssuesByEdition (List<ICatalogItem> catalogList, String magazineEditionId) {
        // ALL_MGZ returns the input list itself, which is not copied and may be null.
        List<ICatalogItem> ret = catalogList;
        if (!magazineEditionId.equals(ALL_MGZ)) {
            ret = new ArrayList<>();
            // For a real edition, a null input gives an empty list, and only issues whose edition
            // id equals it are kept.
            if (catalogList != null) {
                for (ICatalogItem item : catalogList) {
                    if (item.getMagazineEditionId().equals(magazineEditionId)) {
                        ret.add(item);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Date getSavedIssueDate(String appId, Long issueId) {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
        // A missing entry yields "0", so an issue with no saved date returns the epoch as its
        // Date.
        long dateInMills = Long.parseLong(prefs.getString(appId + "_" + issueId, "0"));
        Date date = new Date(dateInMills);
        return date;
    }

    @Override
    public void saveNewIssueDate(String appId, Long issueId, Date latestExportDate) {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The date is stored as a millisecond string, which getSavedIssueDate parses back.
        ed.putString(appId + "_" + issueId, String.valueOf(latestExportDate.getTime()));
        ed.commit();
        // Every newly saved export date also marks the issue as needing an update, which
        // getIssueState reports as NEED_UPDATE once the issue is downloaded.
        setNeedUpdateForIssue(appId, issueId, true);
    }

    /**
     * filter the issues by purchase data
     */
    private List<ICatalogItem> filterOnlyAuthorizedIssues(List<ICatalogItem> catalogList) {
        List<ICatalogItem> issues = new ArrayList<>();
        for (ICatalogItem issue : catalogList) {
            //only issues with authorization are displayed
            if (allAuthorizations.get(issue.getSku()) != null) {
                issues.add(issue);
            }
        }
        return issues;
    }

    protected List<ICategoryItem> createKioskCategoryTree(String language) {
        List<ICategoryItem> childsMagazines = new ArrayList<>();
        for (ICatalogItem issue : lastIssueForeachMagazineKiosk.values()) {
            // One synthetic child of type "magazine" is made per kiosk entry, so the
            // all-categories panel covers every magazine that has a visible issue.
            ICategoryItem magazine = new CategoryWrapper(-1l, new Long(0l), ItemType.MAGAZINE.getValue(), mContext.getString(R.string.all_categories), 0, issue.getMagazineId(), 0, null);
            childsMagazines.add(magazine);
        }
        List<ICategoryItem> items = new ArrayList<>();

        // With the all-categories tab enabled, the synthetic node with id 0 comes first, followed
        // by the data source's tree for the language.
        if (mConfig.isShowAllCategoriesTabEnabled()) {
            ICategoryItem all = new CategoryWrapper(0l, null, "category", mContext.getString(R.string.all_categories), 0, null, null, childsMagazines);
            items.add(all);
        }
        List<ICategoryItem> dbItems = mCatalogDataSource.getCategoryTree(appId, language);
        items.addAll(dbItems);
        return items;
    }

    @Override
    public List<ICatalogItem> getIssuesForMagazineId(String appId, String magazineId) {
        // Always queries the data source, so the result is not filtered and ignores the caches.
        return mCatalogDataSource.getIssues(appId, new String[] {magazineId});
    }

    @Override
    public List<IMagazine> getMagazines(String appId) {
        // For this app a new list copied from the cache is returned; other app ids go to the data
        // source.
        if (appId.equals(this.appId)) {
            return new ArrayList<>(magazinesMapping.values());
        }
        return  mCatalogDataSource.getMagazines(appId);
    }

    @Override
    public IMagazine getMagazine(String appId, String magazineId) {
        if (appId.equals(this.appId)) {
            return magazinesMapping.get(magazineId);
        }
    // Magazines of other apps are not looked up and give null.
    return null;
    }

    @Override
    public List<ISubscription> getSubscriptions(String appId) {
        if (appId.equals(this.appId)) {
            // For this app the cached list itself is returned, not a copy.
            return subscriptionList;
        }
        return mCatalogDataSource.getSubscriptions(appId, mConfig.getStore().getWSStoreString());
    }

    @Override
    public Map<String, List<ISubscription>> getMagazineSubscriptionsMap(String appId) {
        // The appId argument is not used; the cached map for this app is always returned.
        return magazineSubscriptionsMap;
    }

    @Override
    public List<ISubscription> getMagazineSubscriptions(String magazineId) {
        return magazineSubscriptionsMap.get(magazineId);
    }

    @Override
    public List<ICatalogItem> getAllIssues(String appId) {
        // The appId argument is not used; all of this app's issues pass through language and
        // authorization filtering but not edition filtering.
        return applyFilterCriteria(allIssues, ALL_MGZ);
    }

    @Override
    public List<ICatalogItem> getIssuesForPanel(VPPanel panel, String currentEditionId) {
       return getIssuesForPanel(panel, currentEditionId, true);
    }

    @Override
    public List<ICatalogItem> getIssuesForPanel(VPPanel panel, String currentEditionId, boolean enableFilter) {
        XRLog.d("getIssuesForPanel "+panel+" - panelId:"+panel.getId());
        List<ICatalogItem> catalog = null;

        // Supplement panels, and the panel with id "ALL" when it lists magazine ids, are queried
        // fresh; every other panel uses the list built in makeIssueCache, which is null for
        // unknown panel ids.
        if (panel.getItemType().equals("VP_SUPPLEMENTS") || (panel.getMagazineIds() != null && !panel.getMagazineIds().isEmpty() && panel.getId().equals("ALL"))) {
            catalog = mCatalogDataSource.getIssues(appId, panel.getMagazineIds().toArray(new String[0]));
        } else {
            catalog = panelCatalog.get(panel.getId());
        }

        // With filtering enabled, edition panels use the given edition, while other panels still
        // get language and authorization filtering through ALL_MGZ.
        if (enableFilter) {
            if (panel.isEditionPanel()) {
                XRLog.d("Panel " + panel.getMagazineIds() + " filter by edition " + currentEditionId);
                catalog = applyFilterCriteria(catalog, currentEditionId);
            } else {
                XRLog.d("NOT IS EDITION PANEL Panel " + panel.getMagazineIds() + " filter by edition " + ALL_MGZ);
                catalog = applyFilterCriteria(catalog, ALL_MGZ);
            }
        }
        return catalog;
    }

    @Override
    public ICatalogItem getIssueForId(String appId, Long id) {
        ICatalogItem item;
        // For this app the cache is tried first and the data source is queried only when the id is
        // not cached.
        if (appId.equals(this.appId)) {
            item = mIssueByIdMapping.get(id);
            // not cached: look it up in the data source
            if (item == null) {
                item = mCatalogDataSource.getIssue(appId, id);
            }
        } else {
            item = mCatalogDataSource.getIssue(appId, id);
        }
        return item;

    }

    @Override
    public ICatalogItem getIssueForSku(String appId, String sku) {
        // Unlike getIssueForId, an unknown SKU for this app returns null without asking the data
        // source.
        return appId.equals(this.appId) ? mIssueBySkuMapping.get(sku) : mCatalogDataSource.getIssueWithSku(appId, sku);
    }


    @Override
    public Map<String, List<ICatalogItem>> getOwnedIssues(String appId) {
        List<ICatalogItem> myIssues = new ArrayList<>();

        // load only items from archive
        List<ICatalogItem> archiveIssues = mCatalogDataSource.getArchiveIssues(appId);
            for (ICatalogItem item : archiveIssues) {
                // Only archive issues in a state that implies local content (readable, downloaded,
                // needing update, deleting or incomplete) are kept.
                switch (getIssueState(appId, item)) {
                    case READABLE:
                    case DOWNLOADED:
                    case NEED_UPDATE:
                    case DELETING:
                    case INCOMPLETE:
                        myIssues.add(item);
                        break;
                    default:
                        break;
                }
            }
        // The kept issues are grouped by magazine name, with the tab names in sorted order.
        return mapIssuesForTabs(myIssues);
    }

    @Override
    public List<IMagazineEdition> getMagazineEditions(String magazineId) {
        List<IMagazineEdition> editions;
        // ALL_MGZ returns every edition, unfiltered and in map order.
        if (magazineId.equals(ALL_MGZ)) {
            editions = new ArrayList<>(mEditions.values());
        } else {
            editions = new ArrayList<>();
            if (mEditionsForMagazineId.get(magazineId) != null) {
                for (IMagazineEdition ed : mEditionsForMagazineId.get(magazineId)) {
                    // A magazine's edition is listed only if at least one of its issues survives
                    // the filters for that edition.
                    List<ICatalogItem> catalogList = applyFilterCriteria(magazinesCatalog.get(magazineId), ed.getId());
                    if (catalogList.size() > 0) {
                        editions.add(ed);
                    }
                }
            }
        }
        return editions;
    }

    @Override
    public IMagazineEdition getMagazineEdition(String magazineId) {
        // Looks up mEditions directly with the given id.
        return mEditions.get(magazineId);
    }


    /**-----------------------------------------------------------------------------------------------
        Internal tools, utils, caches and more
     -----------------------------------------------------------------------------------------------*/
    /**
     * generic magazines and issues mapping to show them one by one in tabs
     */
    protected Map<String, List<ICatalogItem>> mapIssuesForTabs(List<ICatalogItem> issuesList) {
        // Groups issues under the name of their magazine, which must be present in
        // magazinesMapping because getName() is called on the lookup result.
        Map<String, List<ICatalogItem>> mapping = new HashMap<>();
        for (ICatalogItem i : issuesList) {
            IMagazine magazine = magazinesMapping.get(i.getMagazineId());
            if (mapping.containsKey(i.getMagazineName())) {
                List<ICatalogItem> value = mapping.get(magazine.getName());
                if (value == null) {
                    value = new ArrayList<>();
                }
                value.add(i);
                mapping.put(magazine.getName(), value);
            } else {
                List <ICatalogItem> value = new ArrayList<>();
                value.add(i);
                mapping.put(magazine.getName(), value);
            }
        }
        // The names are sorted in natural String order and copied into a LinkedHashMap, so
        // iteration follows that order; for example "Beta" and "Alpha" come out as Alpha then
        // Beta.
        LinkedHashMap<String, List<ICatalogItem>> sortedMap = new LinkedHashMap<>();
        Object[] keys = mapping.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            sortedMap.put((String) keys[i], mapping.get(keys[i]));
        }
        return sortedMap;
    }


    /**-----------------------------------------------------------------------------------------------
     On-device metadata to manage issue states
     -----------------------------------------------------------------------------------------------*/
    @Override
    public ILocalIssueProperties getLocalIssueProperties(Long issueId) {
        // Never returns null: a missing entry is created as a new wrapper and cached in memory,
        // but this method does not write it to the data source.
        ILocalIssueProperties mProps = mLocalIssueProperties.get(issueId);
        if (mProps != null) {
            return mProps;
        } else {
            mProps = new LocalIssuePropertiesWrapper(issueId);
            mLocalIssueProperties.put(issueId, mProps);
            return mProps;
        }
    }

    @Override
    public IssueState getIssueState(String appId, ICatalogItem issue) {
        XRLog.d("LPLPPL issue: " + issue.getId() + " appId: " + appId);
        // NOT_PURCHASED is the fallback when a download status case sets nothing.
        IssueState state = IssueState.NOT_PURCHASED;
        IssueDownloadStatus downloadStatus = IssueDownloadReferee.getInstance().getIssueDownloadStatus(mContext, issue.getId());
        boolean issueIsReadable = getLocalIssueProperties(issue.getId()).isReadable();
        XRLog.d("LPLPPL downloadStatus: " + downloadStatus);
        //manage the state of the issue depending on the downloadState
        if (downloadStatus.equals(IssueDownloadStatus.DELETING)) {
            state = IssueState.DELETING;
        } else if (downloadStatus != IssueDownloadStatus.DOWNLOADING && !getLocalIssueProperties(issue.getId()).isDownloaded()) {
            if (issue.isFree()) {
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else state = IssueState.FREE;
            } else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())) {
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else state = IssueState.PURCHASED;
            } else {
                //not purchased
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else state = IssueState.NOT_PURCHASED;
            }
        } else {
            // Reached when a download is running or the local properties say downloaded, and the
            // referee's status decides.
            switch (downloadStatus) {
                case DELETING:
                    state = IssueState.DELETING;
                    break;
                // The local properties say downloaded but the referee does not; readable issues
                // become READABLE, others fall back to free, purchased or not purchased.
                case NOT_DOWNLOADED:
                    //the issue is not downloaded, but it's readable (preview)
                    if (issue.isFree()) {
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.FREE;
                        }
                    }	//not free
                    else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())) {
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.PURCHASED;
                        }
                    } else {
                        //not free, needs purchase
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.NOT_PURCHASED;
                        }
                    }
                    break;
                case DOWNLOADING:
                    if (issueIsReadable) {
                        state = IssueState.READABLE;
                    } else {
                        state = IssueState.DOWNLOADING;
                    }
                    break;
                // A downloaded issue with the need-update preference set reports NEED_UPDATE
                // instead of DOWNLOADED.
                case DOWNLOADED:
                    if (needUpdate(appId, issue.getId())) {
                        state = IssueState.NEED_UPDATE;
                        break;
                    }
                    state = IssueState.DOWNLOADED;
                    break;
                default:
                    break;
            }
        }
        // For example, a paid, unpurchased, unread issue with no download ends as NOT_PURCHASED;
        // if its releases name it only among the not-purchase ids, the case is NEED_PURCHASE and
        // the state becomes MANAGED.
        if (state == IssueState.NOT_PURCHASED && getPurchaseCase(issue).first.equals(PurchaseCase.NEED_PURCHASE)) {
                state = IssueState.MANAGED;
        }
        return state;
    }

    @Override
    public Map <String, String> getProperties(String appId, Long issuePk) {
        // Reads the issue's properties from the data source on each call and converts them with
        // IssuePropertiesWrapper.toMapProperties.
        return IssuePropertiesWrapper.toMapProperties(mCatalogDataSource.getIssueProperties(appId, issuePk));
    }

    @Override
    public boolean needUpdate(String appId, Long issueId) {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);
        // Issues with nothing stored do not need an update.
        return prefs.getBoolean(appId + "_" + issueId, false);
    }

    @Override
    public void setNeedUpdateForIssue(String appId, Long issueId, boolean needUpdate) {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // commit() writes synchronously, so getIssueState sees the new value right away.
        ed.putBoolean(appId + "_" + issueId, needUpdate);
        ed.commit();

    }

    @Override
    public void setIssueData(IssueData data) {

        SharedPreferences.Editor editor = VPApplication.getInstance().getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE).edit();
        // The four counters are joined with ";" in a fixed order (total, pages, downloaded, pages
        // downloaded); for example 1000, 800, 250 and 200 are stored as "1000;800;250;200" under
        // the issue id.
        String issueData = "";
        issueData += String.valueOf(data.totalLength) + ";";
        issueData += String.valueOf(data.pagesLength) + ";";
        issueData += String.valueOf(data.downloadedBytes) + ";";
        issueData += String.valueOf(data.pagesDownloadedBytes);
        editor.putString(String.valueOf(data.issueId), issueData);
        editor.commit();
    }

    @Override
    public IssueData getIssueData(Long issueId) {
        IssueData data = new IssueData();
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null when nothing is stored for the issue.
        String trying = prefs.getString(String.valueOf(issueId), null);
        if (trying != null) {
            // Fields are parsed back in the same order used by setIssueData.
            String[] valor = trying.split(";");
            data.totalLength = Long.valueOf(valor[0]);
            data.pagesLength = Long.valueOf(valor[1]);
            data.downloadedBytes = Long.valueOf(valor[2]);
            data.pagesDownloadedBytes = Long.valueOf(valor[3]);
        } else {
            data = null;
        }
        return data;
    }

    /**
     * @return The purchase authorization ID for the given SKU
     */
    @Override
    public String getAuthorizationId(String sku) {
        // Returns null for SKUs without an authorization.
        return allAuthorizations.get(sku);
    }

    @Override
    public Map<String, String> getAllAuthorizations() {
        return allAuthorizations;
    }

    @Override
    public int deleteAuthorizationsWhereAuthId(String authId) {
        // The cache is reloaded after the delete so getAuthorizationId and the authorization
        // filter see the change; the kiosk and carousel caches are not rebuilt here.
        int res = mApplicationDataSource.deletePurchaseAuthorizations(authId);
        makeAuthorizationsCache();
        return res;
    }

    @Override
    public void savePurchaseAuthorizations(Map<String, ReceiptResponse> serverResponse) {
        // The authorizations are saved first and the cache is reloaded afterwards, so the reload
        // includes the new entries.
        mApplicationDataSource.savePurchaseAuthorizations(serverResponse);
        makeAuthorizationsCache();
    }

    @Override
    public List<String> getAllAuthorizationsIds() {
        return mApplicationDataSource.getAllAuthorizationsIds();
    }

    @Override
    public List<String> getIssueLanguages() {
       return mCatalogDataSource.getIssueLanguages(appId);
    }

    @Override
    public synchronized Map<String, ICatalogItem> getKioskIssues(String appId) {
        // appId is ignored, and a copy of the map is returned.
        return new HashMap<>(lastIssueForeachMagazineKiosk);
    }

    @Override
    public synchronized List<ICatalogItem> getCarousel() {
        XRLog.d("getCarousel " + carousel);
        // A new list is returned so callers can iterate while makeKioskCache clears and refills
        // the carousel.
        return new LinkedList<>(carousel);
    }

    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {
        // For this app only the cached map is used, so an unknown code gives null.
        return  appId.equals(this.appId) ? mIssueByIssueCodeMapping.get(issueCode) : mCatalogDataSource.getIssueWithIssueCode(appId, issueCode);
    }

    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        return mCatalogDataSource.getIssuesWhereReleaseId(appId, releaseId);
    }

    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue) {
        return mCatalogDataSource.getIssuesWhereProperty(appId, propertyName, propertyValue);
    }

    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issuePk) {
        return mCatalogDataSource.getIssueReaderProperties(appId, issuePk);
    }

    @Override
    public synchronized List<ICategoryItem> getKioskCategoryTree() {
        // Unlike the other kiosk getters, this returns the cached list itself rather than a copy.
        return kioskCategoryTree;
    }

    @Override
    public synchronized List<VPPanel> getKioskPanels() {
        // This copy and the one below are shallow: the list or map is new, but the panels and
        // issue lists inside are shared.
        return new ArrayList<>(kioskPanels);
    }

    @Override
    public synchronized Map<String, List<ICatalogItem>> getKioskCategorizedItems() {
        return new HashMap<>(kioskCatalog);
    }

    @Override
    public Map<String, List<IssueRelease>> getIssueReleases() {
        // Returns the cached map itself, keyed by group SKU.
        return mReleases;
    }

    @Override
    public List<String> getIssueReleasesSkus() {
        return mReleasesSkus;
    }

    @Override
    public Pair<PurchaseCase, List<IssueRelease>> getPurchaseCase(IPurchasableItem product) {
        // Computed once per SKU and then served from the cache until makeIssueCache overwrites it
        // for catalog issues.
        if(mPurchaseCaseCache.get(product.getSku()) == null){
            mPurchaseCaseCache.put(product.getSku(), makePurchaseCase(product));
        }
        return mPurchaseCaseCache.get(product.getSku());
    }

    protected Pair<PurchaseCase, List<IssueRelease>> makePurchaseCase(IPurchasableItem product) {
        // Releases are looked up by the product's SKU, so an issue's SKU must equal a release
        // group SKU to get any case other than NO_RELEASE.
        List<IssueRelease> issueReleases = mReleases.get(product.getSku());
        // The product must be an ICatalogItem, because its issue id is compared with the release
        // id lists.
        ICatalogItem issue = ((ICatalogItem) product);
        List<IssueRelease> temp = new ArrayList<>();
        List<IssueRelease> tempPurchase = new ArrayList<>();
        // A release is counted once for every time the issue id appears in its purchase list, and
        // again in tempPurchase for its not-purchase list.
        if (issueReleases != null && issueReleases.size() != 0) {
            for (IssueRelease i : issueReleases) {
                for (Long id : i.getPurchaseIssueId()) {
                    if (id.compareTo(issue.getId()) == 0) {
                        temp.add(i);
                    }
                }
                for (Long id : i.getNotPurchaseIssueId()) {
                    if (id.compareTo(issue.getId()) == 0) {
                        tempPurchase.add(i);
                    }
                }
            }
            // For example, one matching purchase release gives STANDARD, two give
            // MULTIPLE_PURCHASE, and none but with a not-purchase match gives NEED_PURCHASE.
            if (temp.size() == 1) {
                return new Pair<>(PurchaseCase.STANDARD, temp);
            } else if (temp.size() > 1) {
                return new Pair<>(PurchaseCase.MULTIPLE_PURCHASE, temp);
            } else if (tempPurchase.size() > 0) {
                return new Pair<>(PurchaseCase.NEED_PURCHASE, tempPurchase);
            } else {
                // NO_RELEASE always carries a null list, so callers must check the case before
                // using the second value.
                return new Pair<>(PurchaseCase.NO_RELEASE, null);
            }
        } else {
            return new Pair<>(PurchaseCase.NO_RELEASE, null);
        }

    }

    @Override
    public Map<String, List<ICatalogItem>> getBindedIssues() {
        // This method and the three similar ones below fetch issues with binds, bookmarks,
        // highlights or notes from the application data source and group them by magazine name
        // with mapIssuesForTabs.
        List<ICatalogItem> bindedIssues = mApplicationDataSource.getBindedIssues();
        return mapIssuesForTabs(bindedIssues);
    }

    @Override
    public Map<String, List<ICatalogItem>> getBookmarkedIssues() {
        List<ICatalogItem> bookmarkedIssues = mApplicationDataSource.getBookmarkedIssues();
        return mapIssuesForTabs(bookmarkedIssues);
    }

    @Override
    public Map<String, List<ICatalogItem>> getHighlightedIssues() {
        List<ICatalogItem> highlightedIssues = mApplicationDataSource.getHighlightedIssues();
        return mapIssuesForTabs(highlightedIssues);
    }

    @Override
    public List<IHighlightedItem> getHighlightedItems(Long pk) {
        return mApplicationDataSource.getHighlightedItems(pk);
    }

    @Override
    public List<IPage> getBindedPages(Long issueId) {
        return mApplicationDataSource.getBindedPages(issueId);
    }

    @Override
    public List<IArticle> getBindedArticles(Long issueId) {
        return mApplicationDataSource.getBindedArticles(issueId);
    }

    @Override
    public List<IBookmark> getBookmarks(Long issueId) {
        // Page bookmarks come first and article bookmarks after, each in the key order of its map.
        Map<Long, IBookmark> pageBookmarks = mApplicationDataSource.getBookmarks(issueId, BookmarkType.PAGE.getValue());
        Map<Long, IBookmark> articleBookmarks = mApplicationDataSource.getBookmarks(issueId, BookmarkType.ARTICLE.getValue());
        List<IBookmark> bookmarks = new ArrayList<>();
        for ( Long key : pageBookmarks.keySet() ) {
            bookmarks.add(pageBookmarks.get(key));
        }
        for ( Long key : articleBookmarks.keySet() ) {
            bookmarks.add(articleBookmarks.get(key));
        }
        return bookmarks;
    }

    @Override
    public Map<String, List<ICatalogItem>> getAnnotatedIssues() {
        List<ICatalogItem> annotatedIssues = mApplicationDataSource.getIssuesWithNotes();
        return mapIssuesForTabs(annotatedIssues);
    }

    @Override
    public List<INote> getIssueNotes(Long issuePk) {
        List<INote> notes = mApplicationDataSource.getObjectsWithNotes(issuePk);
        return notes;
    }

    @Override
    public List<String> getMagazineSupplementsForMagazineId(String magazineId) {

        // Returns null when the magazine has no supplements in the map loaded by makeKioskCache.
        return magazineSupplements.get(magazineId);
    }

    //----------- AsyncTask Purge -----------------------
    private AsyncTask<Long,Void,Void> mPurgeAsyncTask = new AsyncTask<Long,Void,Void>() {

        @Override
        protected Void doInBackground(Long... params) {
            // For each issue id, the files are deleted through the file manager, then the issue's
            // bound pages and articles are removed from the application data source.
            for (int i = 0; i < params.length; i++) {
                Long issueId = params[i];
                XRLog.d("Purge issue "+issueId);
                VPApplication.getInstance().getFileManager().deleteIssue(issueId);
                ApplicationUtilsDataSource mAppDataSource = ApplicationUtilsDataSource.getInstance();
                List<IPage> bindedPages = mAppDataSource.getBindedPages(issueId);
                List<IArticle> bindedArticles = mAppDataSource.getBindedArticles(issueId);
                for (IPage p : bindedPages ) {
                    mAppDataSource.deletePage(p);
                }
                for (IArticle a : bindedArticles) {
                    mAppDataSource.deleteArticle(a);
                }
            }
            return null;
        }

        // Runs the same purge on the calling thread instead of through execute.
        public void executeSync(Long... params) {
            doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute only logs the end of the purge, on the main thread.
            XRLog.d("Purge asyncTask ended");
        }
    };

    /**
     * Callback for init(OnInitCompleteListener), invoked on the main thread once the background
     * rebuild has finished.
     */
    public interface OnInitCompleteListener{
        public void onInitComplete();
    }
}
