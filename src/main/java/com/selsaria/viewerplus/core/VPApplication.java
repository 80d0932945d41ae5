/*
 * Application subclass that serves as the process-wide access point for services and tracks app
 * state. In onCreate it publishes itself through a static instance. It then hands out managers,
 * controllers, configuration, class loader and tracker through synchronized getters, and each
 * getter builds its object on first use through an overridable init method. As its own
 * ActivityLifecycleCallbacks it counts activity starts and stops to detect foreground and
 * background transitions, which drive tracker events, status broadcasts and the connectivity
 * receiver's registration. It also records the last lifecycle state reported by any activity, so
 * onTrimMemory can decide whether to persist tracker state.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueDownloadResultController;
import com.selsaria.viewerplus.core.configuration.VPClassLoader;
import com.selsaria.viewerplus.core.configuration.VPClassLoaderInterface;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.catalog.CatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.IssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ApplicationStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.InternalConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;
import com.selsaria.viewerplus.core.tracker.VPTracker2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.viewer.ExtraActionController;

public class VPApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Cleared by onTrimMemory and set again by the next onActivityCreated, so onApplicationOpened
     * fires once per such cycle, not once per activity.
     */
    public static boolean applicationOpened = false;
    /**
     * Set in onCreate before any init method runs. Every init method builds its object from it, so
     * none of the getters may be called earlier.
     */
    public static Context staticContext;
    public boolean isInDevMode;
    /**
     * Despite its name, this counts activity starts. With stoppedCount it tells how many
     * activities are started and not yet stopped. Both counters are static and only grow.
     */
    private static int resumedCount = 0;
    private static int stoppedCount = 0;
    private static VPApplication mInstance;
    private IFileManager mFileManager;
    private ICatalogManager mCatalogManager;
    private IWebService mWebService;
    private IIssueManager mIssueManager;
    private IPurchaseManager mPurchaseManager;
    private BaseReceiptManager mReceiptManager;
    private IAdvertisingManager mAdvManager;
    private VPConfiguration mAppConfiguration;
    private AbstractVPUserManager mUserManager;
    private IIssueActionsController mIssueActionsController;
    private IIssueDownloadResultController mIssueDownloadResultController;
    private VPClassLoaderInterface mClassLoader;
    private VPTrackerInterface2 mTracker2;
    /**
     * Section name of the last paused activity that implements VPTrackerSectionInterface.
     */
    private VPAppSection previousSection = null;
    /**
     * Holds only the most recent callback from any activity, not a state per activity.
     */
    private ActivityLifecycleStatus mStateOfLifecycle = ActivityLifecycleStatus.UNKNOW;

    /**
     * Relays each connectivity change as a ConnectivityChangedReceiver broadcast. It is registered
     * on each foreground entry and unregistered on each background exit.
     */
    private InternalConnectivityChangedReceiver connectivityReceiver
            = new InternalConnectivityChangedReceiver() {
        @Override
        public void onConnectionStatusChanged(boolean isConnected) {
            ConnectivityChangedReceiver.sendBroadcast(VPApplication.this, isConnected);
        }
    };

    /**
     * Returns null until onCreate has run.
     */
    public static VPApplication getInstance() {
        return mInstance;
    }

    // ---------------------------------------------------------------------------------------------
    // Application Lifecycle (Override)
    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and context must be published first, because the getters used below,
        // starting with getVPConfiguration, build their objects from staticContext.
        mInstance = this;
        staticContext = getApplicationContext();
        /* Register this application as Activity lifecycle listener */
        this.registerActivityLifecycleCallbacks(this);

        /* XRLog Library Setup */
        XRLog.init(this);
        XRLog.d("INITIALIZING APPLICATION: " + getResources().getString(R.string.app_name));
        /* Debug environment checking */
        isInDevMode = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        /* Prepare a Image Loader Configuration for use in multiple functionality */
        initImageLoader(staticContext);
        /* When support logging is enabled start file logs */
        if (getVPConfiguration().supportLoggingEnabled()) {
            // Runs only when the configuration allows it. It also makes the configuration and the
            // file manager (used for the log path) get built during startup.
            VPLogUtils.startFileLogging();
        }
    }

    /**
     * Initialize a global configuration of the Image Loader.
     *
     * @param context The Context to use for Image Loader Configuration
     */
    public static void initImageLoader(Context context) {
        // Builds one global configuration. The memory cache keeps only one size of each image, and
        // queued load tasks run newest first (LIFO), so the latest request is served before older
        // ones.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // ImageLoader is a process singleton, and this init must run before any image is loaded
        // through it.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Each init method is protected so a subclass can return another implementation. Its getter
     * calls it only while the cached field is still null.
     */
    protected IFileManager initFileManager() {
        return new FileManager(staticContext);
    }

    protected IIssueManager initIssueManager() {
        return new IssueManager(staticContext);
    }

    protected ICatalogManager initCatalogManager() {
        return new CatalogManager(staticContext);
    }

    protected IWebService initWebService() {
        return new WebServiceManager(staticContext);
    }

    protected VPConfiguration initVPConfiguration() {
        return VPConfiguration.init(staticContext);
    }

    protected IPurchaseManager initPurchaseManager() {
        // Picks the implementation from the configured store, and KOBO shares the Play Store
        // manager. Any store without a case leaves the result null, and then getPurchaseManager
        // calls this again on each call.
        IPurchaseManager pm = null;
        switch (getVPConfiguration().getStore()) {
            case AMAZON:
                pm = new AmazonPurchaseManager(staticContext);
                break;
            case KOBO:
            case PLAYSTORE:
                pm = new PlaystorePurchaseManager(staticContext);
                break;
            case SAMSUNG:
                pm = new SamsungPurchaseManager(staticContext);
                break;
            default:
                break;
        }

        return pm;
    }

    protected BaseReceiptManager initReceiptManager() {
        return new VPReceiptManager(staticContext);
    }

    protected IAdvertisingManager initAdvManager() {
        return new AdvertisingManager(staticContext);
    }

    protected AbstractVPUserManager initUserManager() {
        return new VPUserManager(staticContext);
    }

    protected IIssueActionsController initIssueActionsController() {
        return new IssueActionsController();
    }

    protected IIssueDownloadResultController initIssueDownloadResultController() {
        return new IssueDownloadResultController();
    }

    protected VPClassLoaderInterface initClassLoader() {
        return VPClassLoader.init(staticContext);
    }

    protected VPTrackerInterface2 initTracker2() {
        return new VPTracker2(staticContext);
    }

    // ---------------------------------------------------------------------------------------------
    // Getters

    public synchronized IFileManager getFileManager() {
        // Synchronized on the application instance, so concurrent first calls build a single
        // manager and later calls get the cached one. The getters below follow the same pattern.
        if (mFileManager == null) {
            XRLog.d("Initializing File Manager...");
            mFileManager = initFileManager();
            XRLog.d("...File Manager inizialize complete!");
        }
        return mFileManager;
    }

    public synchronized ICatalogManager getCatalogManager() {
        if (mCatalogManager == null) {
            XRLog.d("Initializing Catalog Manager...");
            mCatalogManager = initCatalogManager();
            XRLog.d("...Catalog Manager inizialize complete!");
        }
        return mCatalogManager;
    }

    public synchronized IWebService getWebservice() {
        if (mWebService == null) {
            XRLog.d("Initializing Web Service...");
            mWebService = initWebService();
            XRLog.d("...Web Service inizialize complete!");
        }
        return mWebService;
    }

    public synchronized IIssueManager getIssueManager() {
        if (mIssueManager == null) {
            XRLog.d("Initializing Issue Manager...");
            mIssueManager = initIssueManager();
            XRLog.d("...Issue Manager inizialize complete!");
        }
        return mIssueManager;
    }

    /**
     * Gets the purchase manager.
     *
     * @return the purchase manager
     */
    public synchronized IPurchaseManager getPurchaseManager() {
        if (mPurchaseManager == null) {
            XRLog.d("Initializing Purchase Manager...");
            mPurchaseManager = initPurchaseManager();
            XRLog.d("...Purchase Manager inizialize complete!");
        }
        return mPurchaseManager;
    }

    public synchronized BaseReceiptManager getReceiptManager() {
        if (mReceiptManager == null) {
            // Same lazy pattern as the other getters, without the log lines.
            mReceiptManager = initReceiptManager();
        }
        return mReceiptManager;
    }

    public synchronized IAdvertisingManager getAdvertisingManager() {
        if (mAdvManager == null) {
            XRLog.d("Initializing Advertising Manager...");
            mAdvManager = initAdvManager();
            XRLog.d("...Adv Manager inizialize complete!");
        }

        return mAdvManager;
    }

    /**
     * Also reached from onCreate (the support-logging check) and from initPurchaseManager, so the
     * configuration is normally built at startup.
     */
    public synchronized VPConfiguration getVPConfiguration() {
        if (mAppConfiguration == null) {
            XRLog.d("Initializing VPConfiguration Manager...");
            mAppConfiguration = initVPConfiguration();
            XRLog.d("...VPConfiguration inizialize complete!");
        }
        return mAppConfiguration;
    }

    /**
     * Gets the user manager.
     *
     * @return the user manager
     */
    public synchronized AbstractVPUserManager getUserManager() {
        if (mUserManager == null) {
            XRLog.d("Initializing User Manager...");
            mUserManager = initUserManager();
            XRLog.d("...User Manager inizialize complete!");
        }
        return mUserManager;
    }

    public synchronized IIssueActionsController getIssueActionsController() {
        if (mIssueActionsController == null) {
            XRLog.d("Initializing Issue Action Controller...");
            mIssueActionsController = initIssueActionsController();
            XRLog.d("...Issue Action Controller inizialize complete!");
        }
        return mIssueActionsController;
    }

    public synchronized IIssueDownloadResultController getIssueDownloadResultController() {
        if (mIssueDownloadResultController == null) {
            XRLog.d("Initializing Issue Action Controller...");
            mIssueDownloadResultController = initIssueDownloadResultController();
            XRLog.d("...Issue Action Controller inizialize complete!");
        }
        return mIssueDownloadResultController;
    }

    public synchronized VPClassLoaderInterface getVPClassLoader() {
        if (mClassLoader == null) {
            XRLog.d("Initializing VP Class Loader...");
            mClassLoader = initClassLoader();
            XRLog.d("...VP Class Loader inizialize complete!");
        }

        return mClassLoader;
    }

    public synchronized VPTrackerInterface2 getVPTracker2() {
        if (mTracker2 == null) {
            XRLog.d("Initializing VP Tracker 2...");
            mTracker2 = initTracker2();
            XRLog.d("...VP Tracker 2 inizialize complete!");
        }

        return mTracker2;
    }

    protected ExtraActionController mExtraActionController;

    /**
     * Creates the controller on the first call. Unlike the getters above, it takes no lock.
     */
    public ExtraActionController getExtraActionController() {
        if (mExtraActionController == null) {
            mExtraActionController = new ExtraActionController();
        }
        return mExtraActionController;
    }

    // ---------------------------------------------------------------------------------------------
    // Application End of Lifecycle (Override)
    @Override
    public void onTrimMemory(int level) {
        // Runs the close step when the trim level is UI hidden or higher and the last recorded
        // state is paused, stopped or destroyed. A compareTo result of 0 means the same enum
        // constant. Example: the user leaves, onActivityStopped records ACTIVITY_STOPPED, and a
        // TRIM_MEMORY_UI_HIDDEN call then persists tracker state and clears applicationOpened.
        if (level >= TRIM_MEMORY_UI_HIDDEN
                && ((mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_STOPPED) == 0)
                || (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_DESTROYED) == 0)
                || (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_PAUSED) == 0))) {
            // Cleared before the callback, so the next created activity counts as a fresh open.
            applicationOpened = false;
            onApplicationCanBeClosed();
        }
        super.onTrimMemory(level);
    }

    /**
     * The last lifecycle state reported by an activity.
     */
    public enum ActivityLifecycleStatus {
        UNKNOW,
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_DESTROYED,
    }

    /**
     * Returns null in this class.
     */
    public String getUserId_2() {
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_CREATED;
        // Only the first activity created after startup, or after onTrimMemory cleared the flag,
        // triggers onApplicationOpened.
        if (!applicationOpened) {
            applicationOpened = true;
            onApplicationOpened();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        XRLog.d("onActivityDestroyed");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_DESTROYED;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        XRLog.d("onActivityResumed");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_RESUMED;
        if (activity instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface vptsi = (VPTrackerSectionInterface) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        XRLog.d("onActivityPaused");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_PAUSED;
        if (activity instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) activity;
            // Keeps the section of the activity being paused in previousSection.
            previousSection = obj.getSectionName();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Equal counts mean no activity is started, so this start brings the app to the
        // foreground, and both counts at zero mean the first start of the process. Example: at
        // launch 0 == 0 gives onApplicationForeground(true) and resumedCount becomes 1. After that
        // activity stops (1 == 1), the next start calls onApplicationForeground(false).
        if (resumedCount == stoppedCount) {
            onApplicationForeground(resumedCount == 0);
        }

        // Every start is counted, as every stop is, also that of an activity started from another
        // of its class.
        resumedCount++;
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STARTED;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        XRLog.d("onActivityStopped");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STOPPED;

        // Android starts the next activity before stopping the previous one. Moving from A to B
        // therefore leaves counts of 2 and 1 here, with no background event. Only the stop that
        // matches the last start reports background.
        stoppedCount++;
        if (resumedCount == stoppedCount) {
            onApplicationBackground();
        }
    }

    /**
     * Method called and implemented in subclasses when application is going to background
     */
    protected void onApplicationBackground() {
        XRLog.v("onApplicationBackground");

        // Ends the foreground session before tracking the background event.
        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.END);
        getInstance().getVPTracker2().trackAppBackground();

        ApplicationStatusReceiver.sendBroadcast(this,
                ApplicationStatusReceiver.ApplicationStatus.BACKGROUND);

        // Pairs with the registration in onApplicationForeground, so connectivity changes are not
        // relayed while in background.
        connectivityReceiver.unregisterReceiver(this);
    }

    /**
     * Method called and implemented in subclasses when application is going to foreground
     *
     * @param isFirstForeground true if it is the first time this method is called (app launch),
     *                          otherwise false
     */
    protected void onApplicationForeground(boolean isFirstForeground) {
        XRLog.v("onApplicationForeground");
        /* Track foreground event */
        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.START);

        /* Broadcast the foreground status only when returning from background */
        if (!isFirstForeground) {
            ApplicationStatusReceiver.sendBroadcast(this,
                    ApplicationStatusReceiver.ApplicationStatus.FOREGROUND);
        }

        // Registered on each foreground entry, so registrations and unregistrations alternate with
        // the start and stop counts.
        connectivityReceiver.registerReceiver(this);
    }

    // CUSTOMIZE
    protected void onApplicationOpened() {
        // Runs once per open cycle, as governed by applicationOpened.
        getInstance().getVPTracker2().trackAppOpen();
    }

    // CUSTOMIZE
    protected void onApplicationCanBeClosed() {
        getInstance().getVPTracker2().persistState();
    }

    /**
     * True while at least one activity is started and not yet stopped, e.g. counts of 2 and 1. It
     * reflects started activities, not resumed ones.
     */
    public static boolean isApplicationInForeground() {
        return resumedCount > stoppedCount;
    }

}
