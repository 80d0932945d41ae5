/*
 * Runs the launch sequence shown while the app starts. onCreate prepares the view, optionally
 * purges stored app data, then calls initApplication, which chains the advertising fetch, the
 * catalog fetch and, when purchasing is enabled, purchase manager startup and price population
 * through nested callbacks. Each step starts only from the previous step's completion callback, so
 * the order is fixed: ads, catalog, purchases, then onCatalogReady. onCatalogReady requests the
 * splash banner and opens the activity returned by onStartNextActivity, closing the splash.
 * Meanwhile a self-reposting Handler runnable rotates loading messages until onDestroy cancels it.
 */
package com.selsaria.viewerplus.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.ads.BannerView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen of the application. Advertising and the catalog are fetched and, if purchasing is enabled,
 * the purchase manager is started up before the next activity is opened.
 *
 */
public class VPSplashScreenActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface {

    /**
     * The time between two loading messages, in milliseconds.
     */
    private final static int MESSAGE_TIME_DELAY = 2000;
    /**
     * Name of the private SharedPreferences file that holds the version codes used by
     * tryPurgeAllApplicationData.
     */
    private final static String SHARED_PREFS_CONTEXT = "updateTask.data";
    /**
     * Default for a missing stored version code or a missing purge limit; when both are missing,
     * the purge test compares -1 <= -1, which holds.
     */
    private final static int INVALID_APP_VERSION_CODE = -1;
    /**
     * Key for the version code saved at the end of every tryPurgeAllApplicationData call, whether
     * or not a purge ran.
     */
    private final static String SHARED_PREFS_LAST_APP_VERSION_CODE = "lastVersionCode";
    /**
     * Key for the version code of the launch that last purged, so each version code purges at most
     * once.
     */
    private final static String SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE = "lastVersionCodePurge";
    /**
     * Boolean indicating whether the rotating loading messages are enabled.
     */
    private boolean isSplashLoadingMsgVisible;

    protected VPApplication vpApplication;
    /**
     * Configuration source for the feature flags read in onCreate, the purge settings and the
     * purchasing switch.
     */
    protected VPConfiguration vpConf;
    protected TypefacedTextView loadingTv;
    /**
     * Messages from R.array.loadingSplashArray, cycled by the runnable in setupLoadingMsg.
     */
    protected String[] loadingMessages;
    /**
     * Posts the rotating loading messages; its callbacks are removed when the splash is destroyed.
     */
    private final Handler loadingHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get array
        this.loadingMessages = getResources().getStringArray(R.array.loadingSplashArray);

        // init splash screen activity

        // setup Crashlytics, if building in release mode
        if(!VPApplication.getInstance().isInDevMode) {
            // sets up Crashlytics Tool
            Fabric.with(this, new Crashlytics());
        }

        setContentView(R.layout.activity_splashscreen);

        this.vpApplication = VPApplication.getInstance();
        this.vpConf = this.vpApplication.getVPConfiguration();
        this.loadingTv = (TypefacedTextView) findViewById(R.id.loading_msg);


        // Rotating messages stay off unless the configuration sets this key; when they are off,
        // the text view is hidden rather than left empty.
        this.isSplashLoadingMsgVisible = this.vpConf.getBooleanForKey("splashLoadingMsg.enabled", false);
        if(this.isSplashLoadingMsgVisible) {
            setupLoadingMsg();
        }
        else {

            this.loadingTv.setVisibility(View.GONE);
        }

        // The missing connection only produces a warning; the startup chain below still runs.
        if (!VPUtilities.isConnectionAvailable()){
            VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
        }

        // Phones are locked to portrait; tablets get no requested orientation from here.
        if(!VPUtilities.isTablet()) {
            this.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // purge application data if needed
        tryPurgeAllApplicationData();

        boolean isEnabled = this.vpConf.getBooleanForKey("publisherLogo.enable", false);
        if(isEnabled) {
            //publisher logo is enabled and shown
            ImageView publisherLogo = (ImageView) findViewById(R.id.logo_publisher);
            // The logo drawable is set only when enabled; otherwise the ImageView keeps what the
            // layout gives it.
            publisherLogo.setBackgroundResource(R.drawable.logo_splash_publisher);
        }

        // notify the application section the splash screen
        this.vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.SPLASH);

        // Sets the loading progressbar appearance
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.splashProgress);
        // SRC_ATOP tints the indeterminate spinner with the splash colour while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(this, R.color.splash_progressbar),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Runs after tryPurgeAllApplicationData, so any purge of the cache and files folders
        // finishes before the fetch chain starts.
        initApplication();


    }

    /**
     * Shows the text view and starts a runnable that rewrites it and reposts itself every
     * MESSAGE_TIME_DELAY ms, so it keeps running until onDestroy clears loadingHandler.
     */
    protected void setupLoadingMsg() {

        loadingTv.setVisibility(View.VISIBLE);

        final Handler handler = loadingHandler;
        final Runnable rnbl = new Runnable() {
            // Index of the next message; it lives in the runnable, so it persists between posts.
            int pos = 0;
            @Override
            public void run() {
                // When pos reaches the array length, it is reset to 0 inside the index expression.
                // With three messages, the shown indexes go 0, 1, 2, 0, 1 and so on, with a new
                // one every 2000 ms.
                loadingTv.setText(loadingMessages[pos == loadingMessages.length ? pos = 0 : pos]);
                pos++;
                handler.postDelayed(this, MESSAGE_TIME_DELAY);
            }
        };
        // The first message appears on the next main-loop pass, not after the delay.
        handler.post(rnbl);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears every pending post on the handler, including the reposting message runnable,
        // which would otherwise keep updating the view of the destroyed activity.
        loadingHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * First link of the startup chain; it returns at once, and the rest runs in the advertising
     * callback.
     */
    protected void initApplication() {

        // fetch advertising and retrieve the fetching callback
        this.vpApplication.getAdvertisingManager().fetch(new AdvertisingFetchCallback() {

            // Prefetch results are ignored; only the full fetch moves the chain on.
            @Override
            public void onPrefetchComplete(boolean result) {

            }

            // The result is not checked, so the catalog fetch starts after a failed advertising
            // fetch as well.
            @Override
            public void onFetchComplete(boolean result) {

                //advertising fetch is complete so we can fetch the catalog
                fetchCatalog();
            }
        });


    }


    /**
     * Marks the start of preload for the tracker. Each branch below leads to onCatalogReady, which
     * sends the matching END.
     */
    protected void fetchCatalog() {

        VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.START);

        // fetch catalog
        this.vpApplication.getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(final ICatalogNew catalog, DownloadResult result) {

                XRLog.d("onFetchComplete");

                // Without purchasing, the catalog counts as ready as soon as it is fetched;
                // neither branch checks the download result.
                if (vpConf.isPurchasingEnabled()) {
                    // start up the purchase manager with the startup callback
                    vpApplication.getPurchaseManager().startUp(VPSplashScreenActivity.this, new OnPurchaseManagerStartupFinished() {
                        @Override
                        public void onStartupFinished(boolean result) {

                            // The startup result is only logged; prices are populated next whether
                            // it is true or false.
                            XRLog.d("PurchaseManager startup finished with success: " + result);

                            // init prices of the products
                            // - subscriptions
                            // - issue releases

                            // subscriptions
                            String appId = vpApplication.getCatalogManager().getCurrentAppId();
                            // Subscriptions are looked up for the current app id of the catalog
                            // manager.
                            List<? extends IPurchasableItem> subs = catalog.getSubscriptions(appId);

                            List<IPurchasableItem> releases = new ArrayList<>();
                            List<String> releasesSkus = catalog.getIssueReleasesSkus();

                            XRLog.d("Releases SKU: " + releasesSkus);

                            final Values.ReceiptType rt_bundle = Values.ReceiptType.BUNDLE;
                            // Each issue release SKU is wrapped in a minimal item, a
                            // non-consumable with a BUNDLE receipt type, so it can go into the
                            // same price request as the subscriptions.
                            for (final String sku : releasesSkus) {

                                IPurchasableItem p = new IPurchasableItem() {
                                    @Override
                                    public String getSku() {
                                        return sku;
                                    }

                                    @Override
                                    public PurchasableItemType getPurchasableItemType() {
                                        return PurchasableItemType.NOT_CONSUMABLE;
                                    }

                                    @Override
                                    public Values.ReceiptType getReceiptType() {
                                        return rt_bundle;
                                    }
                                };

                                releases.add(p);
                            }

                            // One list, with subscriptions first and releases after, is handed to
                            // populatePrices in a single call.
                            List<IPurchasableItem> products = new ArrayList<>();

                            products.addAll(subs);
                            products.addAll(releases);


                            // on the Samsung store the next step waits for the pricing update broadcast
                            IPurchaseManager pm = vpApplication.getPurchaseManager();
                            // For this store, onCatalogReady waits for the pricing broadcast; for
                            // every other store, it runs right after populatePrices returns,
                            // without waiting for prices.
                            if (pm.getStore().equals(VPConfiguration.Store.SAMSUNG)) {

                                //when prices fetching finishes we goes to the next activity
                                final PricingUpdatedReceiver pricingUpdateReceiver = new PricingUpdatedReceiver() {
                                    @Override
                                    public void onPricingUpdated() {
                                        unregisterReceiver(VPSplashScreenActivity.this);
                                        onCatalogReady();
                                    }
                                };
                                // Registered before populatePrices, so a broadcast sent during or
                                // right after that call is not missed; the receiver unregisters
                                // itself before continuing, so it triggers onCatalogReady once.
                                pricingUpdateReceiver.registerReceiver(VPSplashScreenActivity.this);

                                pm.populatePrices(products);
                            } else {
                                pm.populatePrices(products);
                                onCatalogReady();
                            }

                        }
                    });
                } else {
                    onCatalogReady();
                }
            }
        });

    }


    /**
     * Last step of the chain: it closes the preload tracking, shows the banner container only when
     * requestBanner reports a banner, then moves on without waiting for the banner.
     */
    protected  void onCatalogReady() {

        XRLog.d("onCatalogReady");

        VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.END);

        // splash screen banner
        BannerView splashPage = (BannerView) findViewById(R.id.banner_splash_page);
        RelativeLayout containerBannerSplash = (RelativeLayout)findViewById(R.id.container_banner_splash);
        // A layout without the banner view skips this block; the container is used only when the
        // banner exists.
        if ( splashPage != null ) {

            boolean hasBanner = splashPage.requestBanner();
            if ( hasBanner )
                containerBannerSplash.setVisibility(View.VISIBLE);
            else
                containerBannerSplash.setVisibility(View.GONE);

        }

        startNextActivity();

    }


    /**
     * Starts the next activity and closes the splash screen.
     */
    protected void startNextActivity() {
        Intent i = new Intent(VPSplashScreenActivity.this, onStartNextActivity());
        startActivity(i);
        // finish removes the splash from the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }


    /**
     * Hook for subclasses to choose the activity opened after the splash; by default it is the
     * newsstand activity class from the app's class loader.
     */
    protected Class<?> onStartNextActivity() {
        return vpApplication.getVPClassLoader().getNewsstandActivityClass();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.SPLASH;
    }

    /**
     * Runs once per launch from onCreate. With the feature enabled, data is purged when the
     * version stored by the previous launch is at or below the configured limit and the current
     * version has not purged before. Example: stored 10, limit 12, current 13 and last purge -1
     * give 10 <= 12 and 13 != -1, so the folders are deleted and 13 is saved as both codes; the
     * next launch reads 13 > 12 and skips the purge.
     */
    protected synchronized void tryPurgeAllApplicationData() {

        XRLog.d("tryPurgeAllApplicationData");

        boolean enablePurgeApplicationData = this.vpConf.
                getBooleanForKey("filemanager.enablePurgeAppDataTask", false);

        // Edits are collected here and written in one commit at the end, covering both the purge
        // marker and the last version code.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_CONTEXT, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int currentAppVersionCode = VPUtilities.getAppVersionCode();

        if(enablePurgeApplicationData) {

            int previousAppVersionCode = sharedPreferences.getInt(SHARED_PREFS_LAST_APP_VERSION_CODE,
                    INVALID_APP_VERSION_CODE);

            // Without a configured limit this is -1, so the first test passes only when no version
            // was stored before (-1).
            int appVersionCodeLimitToPurge = this.vpConf.getIntForKey("filemanager.appVersionCodeLimitToPurge",
                    INVALID_APP_VERSION_CODE);

            XRLog.d("currentAppVersionCode: %d - previousAppVersionCode: %d - appVersionCodeLimitToPurge: %d",
                    currentAppVersionCode, previousAppVersionCode, appVersionCodeLimitToPurge);

            // purge once for the installed version: the last purge's version code is kept below
            if(previousAppVersionCode <= appVersionCodeLimitToPurge && currentAppVersionCode !=
                    sharedPreferences.getInt(SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE, INVALID_APP_VERSION_CODE)) {

                XRLog.d("purge app data");

                // purge the data of the application
                // remove the internal and external cache and files folders
                File cacheDir = this.getCacheDir();
                File filesDir = this.getFilesDir();
                File extCacheDir = this.getExternalCacheDir();
                File extFilesDir = this.getExternalFilesDir(null);

                // All four folders, internal and external, are deleted recursively, so anything
                // cached or stored there before is gone.
                FileManager.deleteRecursive(cacheDir);
                FileManager.deleteRecursive(filesDir);
                FileManager.deleteRecursive(extCacheDir);
                FileManager.deleteRecursive(extFilesDir);

                // store the version code of the purge
                editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE, currentAppVersionCode);
            }else {

                XRLog.d("nothing to purge... go ahead!");

            }
        }else {
            XRLog.d("... purge disabled!");
        }
        // do this for each case
        editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE, currentAppVersionCode);
        // commit writes synchronously, so both codes are stored before onCreate goes on to the
        // fetch chain.
        editor.commit();
    }

}
