/*
 * Shows a subscriptions screen with two lists: catalog subscriptions that can be bought and
 * subscriptions the user already holds. Both lists are filtered by store and, when categorized
 * subscriptions are enabled, by the magazine id read from the intent. populateOrRefreshLayout
 * rebuilds both containers from the catalog manager and the receipt manager's cached active
 * subscriptions. It runs once in onCreate, and again after a restore or a purchase broadcast, each
 * time after a fresh catalog fetch and behind a wait dialog. Tapping an available row hands that
 * subscription to the purchase manager, and every activity result is forwarded to the purchase
 * manager.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.widget.XRItemViewBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VPSubscriptionActivityNew extends VPBaseActivity {

    /**
     * Intent extra keys read in onCreate; callers that open this screen for one magazine put its
     * id and display label under these keys.
     */
    public static final String EXTRA_MAGAZINE_ID = "magazineId";
    public static final String EXTRA_MAGAZINE_LABEL = "magazineLabel";

    /**
     * Stays null when the intent has no extras at all; otherwise it is the extra, or the
     * configured app id when that key is absent. It is matched against subscription magazines only
     * when categorized subscriptions are enabled.
     */
    protected String mMagazineId;
    protected String mMagazineLabel;

    /**
     * Kept as fields because every refresh clears and refills these same two views rather than
     * looking them up again.
     */
    private LinearLayout mActiveSubscriptionContainer;
    private LinearLayout mAvailableSubscriptionContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // extract magazine id and label from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The two-argument getString returns the app id when the key is missing or mapped to
            // null, so with extras present the id is never left null by a missing key.
            mMagazineId = getIntent().getExtras().getString(EXTRA_MAGAZINE_ID, VPApplication.getInstance().getVPConfiguration().getAppId());
            mMagazineLabel = getIntent().getExtras().getString(EXTRA_MAGAZINE_LABEL);
        }

        /* setup action bar */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // With a label the title reads as the subscriptions string, then " - ", then the
            // label; without one, only the subscriptions string is shown.
            if (mMagazineLabel != null)
                actionBar.setTitle(getResources().getString(R.string.subscriptions) + " - " + mMagazineLabel);
            else
                actionBar.setTitle(getResources().getString(R.string.subscriptions));

        }
        setContentView(R.layout.activity_subscription);

        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SUBSCRIPTIONS);

        // store views
        mAvailableSubscriptionContainer = ((LinearLayout) findViewById(R.id.subscriptions_available_container));
        mActiveSubscriptionContainer = ((LinearLayout) findViewById(R.id.subscriptions_active_container));
        View restoreSubscriptionsView = findViewById(R.id.restore_subscriptions);
        // The builder wraps the restore row that already exists in the layout and only sets its
        // title, so the row keeps its layout position.
        XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this, restoreSubscriptionsView);
        itemViewBuilder.setTitle(getResources().getString(R.string.restore_subscriptions));
        restoreSubscriptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreSubscriptions(v);
            }
        });

        populateOrRefreshLayout();
    }

    /**
     * Each populate call removes its container's views first, so calling this again replaces the
     * rows instead of appending duplicates.
     */
    protected void populateOrRefreshLayout() {
        populateAvailableSubscriptionsContainer(mAvailableSubscriptionContainer);
        populateActiveSubscriptionsContainer(mActiveSubscriptionContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, paired with the
        // unregister in onPause, so broadcasts arriving while paused do not trigger a refresh.
        itemPurchasedReceiver.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        itemPurchasedReceiver.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home navigates back, but control still falls through to the superclass call,
                // whose result is returned.
                onBackPressed();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XRLog.d("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);
        // Every result is forwarded whatever its request code; this activity does no handling of
        // its own beyond logging.
        VPApplication.getInstance().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Steps run in order: show the wait dialog, restore transactions, refetch the catalog, rebuild
     * both lists, then dismiss. The rebuild happens whatever DownloadResult the fetch reports, so
     * a failed fetch redraws from the catalog already held.
     */
    protected void onRestoreSubscriptions(View v) {
        this.showWaitDialog(this, false);
        VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {
            @Override
            public void onRestoreTransactionComplete() {
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                        populateOrRefreshLayout();
                        dismissWaitDialog();
                    }
                });
            }
        });
    }

    /**
     * Refetches the catalog and rebuilds the whole layout rather than updating only the purchased
     * row; the dialog is dismissed only inside the fetch callback.
     */
    protected void onItemPurchased(String purchasedSku) {
        this.showWaitDialog(this, false);
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                populateOrRefreshLayout();
                dismissWaitDialog();
            }
        });
    }

    public void onSubscriptionSelected(ISubscription subscription) {
        // Called from each available row's click listener with the subscription captured for that
        // row.
        VPApplication.getInstance().getPurchaseManager().purchaseItem(this, subscription, 1000);
    }

    /**
     * Created with the activity instance, before onCreate; the anonymous subclass forwards to the
     * outer onItemPurchased so subclasses can override the refresh behaviour.
     */
    ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
        @Override
        public void onItemPurchased(String purchasedSku) {
            VPSubscriptionActivityNew.this.onItemPurchased(purchasedSku);
        }
    };

    /**
     * Starts from all catalog subscriptions for the configured app id and keeps those that are
     * active and sold in the current store or in all stores.
     */
    protected List<ISubscription> onCreateSubscriptionList() {

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        List<ISubscription> subscriptionList = VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(appId);
        List<ISubscription> filteredSubs = new ArrayList<ISubscription>();

        for (ISubscription s : subscriptionList) {
            // Example: with the current store string "play", an active subscription whose store is
            // "all" or "play" passes; one marked "amazon", or one that is inactive, is skipped.
            if (
                    (s.getStore().equals("all") || s.getStore().equals(VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString())) && s.isActive()) {
                if (!VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
                    filteredSubs.add(s);
                } else {
                    // In categorized mode the subscription's magazine must equal mMagazineId
                    // exactly.
                    if (s.getMagazine().equals(mMagazineId))
                        filteredSubs.add(s);
                }
            }
        }

        XRLog.d("onCreateSubscriptionList: " + filteredSubs);
        return filteredSubs;
    }

    /**
     * Builds the held-subscriptions list from the receipt manager's cache. A null cache gives an
     * empty list, which shows the placeholder row.
     */
    protected List<ActiveSubscription> onCreateActiveSubscriptionList() {

        String appID = VPApplication.getInstance().getVPConfiguration().getAppId();

        List<ISubscription> subsList = VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(appID);

        List<ActiveSubscription> activeSubs = VPApplication.getInstance().getReceiptManager().getCachedActiveSubs();
        List<ActiveSubscription> filteredActiveSubs = new ArrayList<>();

        XRLog.d("Active subs: " + activeSubs);

        if (activeSubs != null) {
            for (ActiveSubscription activeSub : activeSubs) {

                // Stays at its initial value when no catalog subscription has this SKU; otherwise
                // the last matching catalog entry sets it.
                String activeSubMagazine = "";

                for (ISubscription s : subsList) {
                    if (s.getSku().equals(activeSub.getSku()))
                        activeSubMagazine = s.getMagazine();
                }

                // filter only active subs for the current store
                String currentStore = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
                // Subscriptions from the current store follow the same categorized rule as
                // available ones, but use the magazine found through the catalog SKU.
                if (activeSub.getStore().equals(currentStore)) {
                    if (!VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
                        filteredActiveSubs.add(activeSub);
                    } else {
                        if (activeSubMagazine.equals(mMagazineId))
                            filteredActiveSubs.add(activeSub);
                    }
                } else {
                    // A subscription from another store is shown only if its store is none of the
                    // four named ones. It must also carry no magazine id, or one equal to
                    // mMagazineId ignoring case. Example: under "play", a "web" subscription with
                    // a null magazine id is shown, while an "amazon" one is dropped.
                    if (!activeSub.getStore().equals("itunes") && !activeSub.getStore().equals("amazon") && !activeSub.getStore().equals("play") && !activeSub.getStore().equals("samsung")) {
                        // show active subscriptions with a matching magazineId or without any magazineId
                        if (activeSub.getMagazineId() == null || activeSub.getMagazineId().equalsIgnoreCase(mMagazineId))
                            filteredActiveSubs.add(activeSub);
                    }
                }
            }
        }

        XRLog.d("onCreateActiveSubscriptionList: " + filteredActiveSubs);
        return filteredActiveSubs;
    }

    protected void populateAvailableSubscriptionsContainer(LinearLayout container) {

        // clear container
        container.removeAllViews();

        //get list of all available subscriptions
        final List<ISubscription> availableSubscriptionList = onCreateSubscriptionList();

        // A null or empty list falls to the else branch, which adds one disabled "no available
        // subscriptions" row.
        if (availableSubscriptionList != null && availableSubscriptionList.size() > 0) {

            for (final ISubscription availableSubscription : availableSubscriptionList) {

                XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this);

                String subscriptionName = availableSubscription.getName();
                // The price comes from the purchase manager rather than the catalog entry and
                // becomes the row's subtitle.
                String subscriptionPrice = VPApplication.getInstance().getPurchaseManager().getPrice(availableSubscription);

                itemViewBuilder.setTitle(subscriptionName);
                itemViewBuilder.setSubtitle(subscriptionPrice);
                itemViewBuilder.setIconResource(R.drawable.icon_tray_subscriptions);
                // The loop variable is final so each listener captures its own subscription.
                itemViewBuilder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubscriptionSelected(availableSubscription);
                    }
                });

                container.addView(itemViewBuilder.build());


            }

        } else {
            XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this);
            itemViewBuilder.setTitle(getResources().getString(R.string.no_available_subscriptions));
            View v = itemViewBuilder.build();
            v.setEnabled(false);
            container.addView(v);
        }
    }

    protected void populateActiveSubscriptionsContainer(LinearLayout container) {

        //clear active subscription container
        container.removeAllViews();

        //get list of active subscriptions
        List<ActiveSubscription> activeSubscriptionList = onCreateActiveSubscriptionList();

        if (activeSubscriptionList != null && activeSubscriptionList.size() > 0) {
            // One formatter serves all rows and gives day/month/year with two-digit day and month
            // and a four-digit year.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            for (ActiveSubscription activeSubscription : activeSubscriptionList) {
                String subscriptionName = VPApplication.getInstance().getUserManager().getSubscriptionName(activeSubscription);
                XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this);
                String subName;
                // A description, when present, replaces the whole title; otherwise the title joins
                // the user manager's name with the subscription's own name, which falls back to
                // the generic subscription string.
                if (activeSubscription.getDescription() == null) {
                    subName = subscriptionName + " - " + activeSubscription.getName(getResources().getString(R.string.subscription));
                } else {
                    subName = activeSubscription.getDescription();
                }
                itemViewBuilder.setTitle(subName);

                // An end date of zero gets no subtitle; other values are treated as epoch
                // milliseconds.
                if (activeSubscription.getEndDate() != 0) {
                    String endDateString = formatter.format(new Date(activeSubscription.getEndDate()));
                    itemViewBuilder.setSubtitle(getResources().getString(R.string.subscription_end_at) + " " + endDateString);
                }
                container.addView(itemViewBuilder.build());
            }
        } else {
            XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this);
            itemViewBuilder.setTitle(getResources().getString(R.string.no_active_subscriptions));
            View v = itemViewBuilder.build();
            v.setEnabled(false);
            container.addView(v);
        }
    }
}
