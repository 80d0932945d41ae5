/*
 * Searches the kiosk catalog by magazine name and shows the matches in a grid whose cells follow
 * download and purchase broadcasts. onCreate wraps each broadcast type in a receiver that forwards
 * to a protected handler, then flattens the categorized catalog, drops repeated issue ids and
 * sorts what remains by magazine name. Every change to the query text filters that prepared list
 * into a new adapter. Receivers are registered in onResume and unregistered in onPause, so cells
 * only update while the activity is in the foreground; each handler finds the visible cell for an
 * issue id and refreshes it on the UI thread.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.search.adapter.KioskSearchAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KioskSearchActivity extends VPBaseSearchActivity implements IIssueActions {


    private RecyclerView recylerView;
    private KioskSearchAdapter adapter;
    private GridLayoutManager mGridLayoutManager;

    /**
     * Catalog items grouped by a string key; one issue id can appear in more than one group, which
     * is why onCreate collapses them by id.
     */
    private Map<String, List<ICatalogItem>> kioskItems;

    private IssueDownloadPauseReceiver mDownloadPauseReceiver;
    private IssueDownloadProgressReceiver mDownloadProgressReceiver;
    private IssueDownloadStartedReceiver mDownloadStartedReceiver;
    private IssueDownloadResultReceiver mDownloadResultReceiver;
    private IssueReadableReceiver mIssueReadableReceiver;
    private ItemPurchasedReceiver mItemPurchasedReceiver;
    protected VPWaitDialog mWaitDialog;

    private IIssueDownloadResultController mIssueDownloadResultController;
    private IIssueActionsController mIssueActionsController;

    /**
     * The only list searched, built once in onCreate; items added to the catalog after that are
     * not searchable until the activity is recreated.
     */
    private List<ICatalogItem> uniqueIssuesGrid;


    /**
     * Case-insensitive order on magazine name, so "alpha" sorts before "Beta" even though 'B'
     * precedes 'a' in plain string order.
     */
    private Comparator comparator = new Comparator<ICatalogItem>() {
        public int compare(ICatalogItem item1, ICatalogItem item2) {
            return item1.getMagazineName().compareToIgnoreCase(item2.getMagazineName());
        }
    };

    /**
     * Called from onResume; every receiver is created in onCreate, which runs first, so none is
     * still null here.
     */
    protected void onRegisterReceivers(Context context) {

        mDownloadPauseReceiver.registerReceiver(context);
        mDownloadProgressReceiver.registerReceiver(context);
        mDownloadStartedReceiver.registerReceiver(context);
        mDownloadResultReceiver.registerReceiver(context);
        mIssueReadableReceiver.registerReceiver(context);
        mItemPurchasedReceiver.registerReceiver(context);
    }

    /**
     * Mirrors onRegisterReceivers and runs from onPause, so a paused activity stops receiving
     * broadcasts for cells the user cannot see.
     */
    protected void onUnregisterReceivers(Context context) {

        mDownloadPauseReceiver.unregisterReceiver(context);
        mDownloadProgressReceiver.unregisterReceiver(context);
        mDownloadStartedReceiver.unregisterReceiver(context);
        mDownloadResultReceiver.unregisterReceiver(context);
        mIssueReadableReceiver.unregisterReceiver(context);
        mItemPurchasedReceiver.unregisterReceiver(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentResultView(getLayoutInflater().inflate(R.layout.activity_search_kiosk, null));

        // Inside these anonymous receivers "this" is the receiver itself, so each one calls back
        // through KioskSearchActivity.this to reach the handler methods below.
        mDownloadStartedReceiver = new IssueDownloadStartedReceiver() {

            @Override
            public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
                KioskSearchActivity.this.onIssueDownloadStart(appId, issueId, downloadingPreview);
            }

        };

        mDownloadPauseReceiver = new IssueDownloadPauseReceiver() {

            @Override
            public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
                KioskSearchActivity.this.onIssueDownloadPaused(appId, issueId, downloadingPreview);
            }
        };

        mDownloadProgressReceiver = new IssueDownloadProgressReceiver() {

            @Override
            public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
                KioskSearchActivity.this.onIssueDownloadProgressChange(progress, appId, issueId, downloadingPreview);
            }
        };

        mDownloadResultReceiver = new IssueDownloadResultReceiver() {

            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result,
                                              boolean downloadingPreview) {
                KioskSearchActivity.this.onIssueDownloadResultChange(appId, issueId, result, downloadingPreview);
            }
        };

        mIssueReadableReceiver = new IssueReadableReceiver() {

            @Override
            public void onIssueReadable(String appId, Long issueId, boolean preview) {
                KioskSearchActivity.this.onIssueReadable(appId, issueId, preview);
            }
        };

        mItemPurchasedReceiver = new ItemPurchasedReceiver() {

            @Override
            public void onItemPurchased(String purchasedSku) {
                KioskSearchActivity.this.onIssuePurchased(purchasedSku);
            }
        };

        // Both controllers come from the application singleton; the IIssueActions methods and
        // handleDownloadResult pass this activity to them as the context.
        mIssueDownloadResultController = VPApplication.getInstance().getIssueDownloadResultController();
        mIssueActionsController = VPApplication.getInstance().getIssueActionsController();

        recylerView = (RecyclerView) findViewById(R.id.kiosk_recycler_view_search_result);

        // The catalog is read once; the deduplication below builds the search list from this
        // snapshot.
        kioskItems = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCategorizedItems();
        recylerView = (RecyclerView) findViewById(R.id.kiosk_recycler_view_search_result);

        // Declares that adapter contents never change the RecyclerView's own size, letting it skip
        // a full re-measure when an adapter is swapped in.
        recylerView.setHasFixedSize(true);

        // Must run after recylerView is assigned, because it installs the layout manager on it.
        setupRecyclerView();

        //Remove duplicate issues
        LinkedHashSet<Long> issueMagazines = new LinkedHashSet<Long>();
        // Keeps the first item seen for each id: groups A=[1,2] and B=[2,3] flatten to [1,2,2,3]
        // and reduce to [1,2,3], so the copy kept for id 2 depends on keySet iteration order.
        List<ICatalogItem> issuesGrid = new LinkedList<ICatalogItem>();
        uniqueIssuesGrid = new LinkedList<ICatalogItem>();

        for (String key : kioskItems.keySet()) {

            issuesGrid.addAll(kioskItems.get(key));
        }
        for (ICatalogItem item : issuesGrid){

            // The LinkedHashSet gives constant-time membership checks on the ids already taken;
            // the sort that follows orders the unique list with the comparator.
            if (!issueMagazines.contains(item.getId())) {
                uniqueIssuesGrid.add(item);
                issueMagazines.add(item.getId());
            }
        }

        //Sort by title name
        Collections.sort(uniqueIssuesGrid, comparator);

        mSearchView.setQueryHint(getResources().getString(R.string.search_kiosk_box_hint));

        setNoResultFoundMessageText(R.string.search_no_result);
    }

    /**
     * Reads the column count from an integer resource chosen by the current device orientation and
     * installs a fresh GridLayoutManager; onConfigurationChanged calls it again so a rotation
     * switches between the portrait and landscape column counts.
     */
    private void setupRecyclerView() {

        int numCol;

        if (VPUtilities.getDeviceOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            numCol = getResources().getInteger(R.integer.num_columns_grid_port);
        } else {
            numCol = getResources().getInteger(R.integer.num_columns_grid_land);
        }

        mGridLayoutManager = new GridLayoutManager(KioskSearchActivity.this, numCol);
        recylerView.setLayoutManager(mGridLayoutManager);
    }

    /**
     * Runs on every keystroke: empty text clears the grid, otherwise each unique item whose
     * lowercased magazine name contains the lowercased query is kept, e.g. "vog" matches "Vogue".
     * A new adapter is built each time, and the no-result message is switched from its item count.
     */
    @Override
    protected boolean onQueryTextChange(String newQueryText) {

        if (newQueryText.length() == 0) {
            clearResults();
        } else {
            showProgress();
            List<ICatalogItem> resultSearchedList = new LinkedList<ICatalogItem>();

            for (ICatalogItem i : uniqueIssuesGrid) {

                if (i.getMagazineName().toLowerCase().contains(newQueryText.toLowerCase()))
                    resultSearchedList.add(i);
            }

            adapter = new KioskSearchAdapter(resultSearchedList);
            recylerView.setAdapter(adapter);
            hideProgress();
            if (adapter.getItemCount() == 0)
                showNoResultFoundMessage();
            else
                hideNoResultFoundMessage();

        }
        return true;
    }


    @Override
    protected boolean onQueryTextSubmit(String query) {
        VPUtilities.hideSoftInput(mSearchView);
        return true;
    }

    @Override
    protected void clearResults() {
        super.clearResults();
        adapter = new KioskSearchAdapter(new LinkedList<ICatalogItem>());
        recylerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupRecyclerView();
    }

    @Override
    public void readIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.readIssue(this, v, appId, item);
    }

    @Override
    public void deleteIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.deleteIssue(this, v, appId, item);
    }

    @Override
    public void subscribe(View v, String appId, ICatalogItem item) {
        mIssueActionsController.subscribe(this, v, appId, item);
    }

    @Override
    public void previewIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.previewIssue(this, v, appId, item);
    }

    @Override
    public void showSummary(View v, String appId, ICatalogItem item) {
        mIssueActionsController.showSummary(this, v, appId, item);
    }

    @Override
    public void downloadIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.downloadIssue(this, v, appId, item);
    }

    @Override
    public void interruptDownload(View v, String appId, ICatalogItem item) {
        mIssueActionsController.interruptDownload(this, v, appId, item);
    }

    /**
     * Resuming is issued as a new download request through the same controller path as
     * downloadIssue.
     */
    @Override
    public void resumeDownload(View v, String appId, ICatalogItem item) {
        downloadIssue(v, appId, item);
    }

    @Override
    public void purchaseIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.purchaseIssue(this, v, appId, item);
    }

    @Override
    public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> properties) {
        mIssueActionsController.showMonohead(this, v, appId, item, properties);
    }

    /**
     * Scans only the children currently attached to the RecyclerView, so an issue scrolled off
     * screen gives null and the caller skips the refresh. The ids are Long objects, so compareTo
     * is used to compare their values rather than their references.
     */
    private AbstractIssueView getIssueViewFromRecyclerView(Long issueId) {

        for (int i = 0; i < recylerView.getChildCount(); i++) {

            View vv = recylerView.getChildAt(i);

            if (vv instanceof AbstractIssueView) {

                AbstractIssueView view = (AbstractIssueView) vv;

                if (view.getItem().getId().compareTo(issueId) == 0) {
                    return view;
                }
            }
        }

        return null;
    }

    /**
     * The lookup runs on the broadcast's thread, while the view refresh is posted with
     * runOnUiThread, which runs it at once when already on the UI thread.
     */
    protected void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {

        final AbstractIssueView v = getIssueViewFromRecyclerView(issueId);

        if (v != null) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    v.refreshDrawableState();
                    v.refreshItemState();

                }
            });
        }
    }

    /**
     * progress is final so the Runnable can capture it; the item state is refreshed before the new
     * progress value is set.
     */
    protected void onIssueDownloadProgressChange(final int progress, String appId, Long issueId, boolean downloadingPreview) {

        final AbstractIssueView v = getIssueViewFromRecyclerView(issueId);

        if (v != null) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    v.refreshItemState();
                    v.setProgress(progress);

                }
            });
        }
    }

    /**
     * A preview download puts up the blocking wait dialog instead of updating a cell; a full
     * download refreshes the matching visible cell.
     */
    protected void onIssueDownloadStart(String appId, Long issueId, boolean downloadingPreview) {

        if (downloadingPreview) {
            showWaitDialog();
        } else {

            final AbstractIssueView v = getIssueViewFromRecyclerView(issueId);

            if (v != null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        v.refreshItemState();
                        v.refreshDrawableState();

                    }
                });
            }
        }
    }

    /**
     * Mirrors onIssueDownloadStart: a preview closes the wait dialog, a full download refreshes
     * its cell, and in both cases the result goes to the download result controller.
     */
    protected void onIssueDownloadResultChange(String appId, Long issueId, IssueDownloadResult result,
                                               boolean downloadingPreview) {


        if (downloadingPreview) {
            dismissWaitDialog();
        } else {

            final AbstractIssueView v = getIssueViewFromRecyclerView(issueId);

            if (v != null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        v.refreshItemState();
                        v.refreshDrawableState();

                    }
                });
            }
        }

        handleDownloadResult(result);
    }

    /**
     * A readable preview is fetched through the issue manager and, once the fetch completes,
     * opened with readPreview before the wait dialog from onIssueDownloadStart is dismissed; a
     * readable full issue only refreshes the drawable state of its visible cell.
     */
    protected void onIssueReadable(String appId, Long issueId, boolean preview) {

        if (preview) {
            final ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(appId, issueId);
            VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

                @Override
                public void onFetchComplete(IIssue issue) {
                    VPApplication.getInstance().getIssueActionsController().readPreview(KioskSearchActivity.this, appId, item);
                    KioskSearchActivity.this.dismissWaitDialog();
                }

            });
        } else {


            final AbstractIssueView v = getIssueViewFromRecyclerView(issueId);

            if (v != null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        v.refreshDrawableState();
                    }
                });

            }
        }
    }

    /**
     * The purchased SKU is not matched to any cell, so every visible issue cell is refreshed.
     */
    protected void onIssuePurchased(String purchasedSku) {

        for (int i = 0; i < recylerView.getChildCount(); i++) {

            final View vv = recylerView.getChildAt(i);

            if (vv instanceof AbstractIssueView) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AbstractIssueView v = (AbstractIssueView) vv;
                        v.refreshDrawableState();
                        v.refreshItemState();
                    }
                });

            }
        }
    }

    private void handleDownloadResult(IssueDownloadResult result) {
        mIssueDownloadResultController.onIssueDownloadResult(this, result);
    }


    /**
     * Creates the dialog lazily as non-cancelable and shows it only if it is not already showing,
     * so repeated preview start broadcasts do not stack dialogs. Both dialog methods synchronize
     * on the activity.
     */
    protected synchronized void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new VPWaitDialog(this);
            mWaitDialog.setCancelable(false);
        }

        if (!mWaitDialog.isShowing())
            mWaitDialog.show();
    }

    /**
     * Clearing the reference makes the next showWaitDialog build a fresh dialog instead of reusing
     * a dismissed one.
     */
    protected synchronized void dismissWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing())
            mWaitDialog.dismiss();

        mWaitDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRegisterReceivers(this);
    }

    @Override
    public void onPause() {
        // Receivers are removed before the superclass pauses, reversing the order used in
        // onResume.
        onUnregisterReceivers(this);
        super.onPause();
    }
}
