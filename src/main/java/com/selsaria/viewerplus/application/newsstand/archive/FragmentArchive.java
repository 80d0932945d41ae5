/*
 * Shows the user's owned issues in a grid grouped by year, with one tab per key of the
 * owned-issues map read from the catalog. onResume reads that map on a background thread, then
 * builds the tabs and the two adapters on the main thread; selecting a tab reloads its list,
 * reorders it by year with buildData and passes both the items and the year headers to the
 * adapters. A long press opens a contextual action mode for multi-selection, and a confirmed
 * delete sends cancel and delete requests to IssueDownloadService. The broadcast receiver removes
 * each DELETED id from the pending set, and when the set is empty it refreshes the tabs and grid
 * and closes the progress dialog.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the item adapter, so cover taps, long presses and menu-button
 * taps arrive here with positions in the plain item list, which has no header rows.
 */
public class FragmentArchive extends VPFragment implements ArchiveAdapter.OnItemClickListener {

    protected LinearLayout containerNoContentItems;

    private RecyclerView mRecyclerView;

    private ArchiveAdapter mAdapter;

    private GridLayoutManager mGridLayoutManager;

    private boolean mIsInSelectionMode;

    /**
     * Ids of issues whose deletion was requested and not yet reported as DELETED. Being a set, an
     * id that is added twice counts once, and the refresh after deletion waits for it to become
     * empty.
     */
    private HashSet<Long> mIssueToDeleteMap;
    /**
     * Number of items in the last delete request, compared with the adapter's item count once all
     * deletions are reported, to decide whether the current tab is now empty. It is set to 1 by
     * the popup delete and reset to 0 in onResume.
     */
    private int selectedPositionsSize;

    /**
     * Key of the current tab into the owned-issues map; lookups that find no entry fall back to an
     * empty list.
     */
    private Object mSelectedTabTag;

    /**
     * Owned issues keyed by tab tag, filled on a background thread in onResume; its keys become
     * the tabs.
     */
    private Map<String, List<ICatalogItem>> issueMap;

    private String mAppId;

    private IIssueActionsController mIssueActionController;

    private SectionedGridRecyclerViewAdapter mSectionedAdapter;

    protected TabLayout categoryBar;
    private LinearLayout containerTabLayout;

    private VPWaitDialog waitDialog;

    private ActionMode mActionMode;
    private ProgressDialog mDeletingProgressDialog;

    /**
     * SUCCESS only redraws the grid. DELETED does the real work, and only once every pending id
     * has been reported.
     */
    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult downloadResult, boolean isPreviewIssue) {
            XRLog.v("downloadResultReceiver - downloadResult - " + downloadResult);
            switch (downloadResult){
                case SUCCESS:
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
                case DELETED:
                    mIssueToDeleteMap.remove(issueId);
                    if (mIssueToDeleteMap.size() == 0) {
                        int selectPosition = categoryBar.getSelectedTabPosition();

                        // The adapter still holds the list from before deletion here, so equal
                        // counts mean every item of the tab was deleted. For example, 3 selected
                        // out of 3 gives 3 == 3 and the tab is removed; 2 out of 3 keeps it.
                        if (selectedPositionsSize == mAdapter.getItemCount()) {
                            categoryBar.removeTabAt(selectPosition);
                            // Same visibility rule as initCategoryTabBar: the bar appears only
                            // with two or more tabs, and the no-content view only when none
                            // remain.
                            switch (categoryBar.getTabCount()) {
                                case 0:
                                    containerTabLayout.setVisibility(View.GONE);
                                    setNoContentResourcesVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    containerTabLayout.setVisibility(View.GONE);
                                    setNoContentResourcesVisibility(View.GONE);
                                    break;
                                default:
                                    containerTabLayout.setVisibility(View.VISIBLE);
                                    setNoContentResourcesVisibility(View.GONE);
                                    break;

                            }
                        }

                        // The selection is cleared before the list is replaced, so selected
                        // positions cannot refer to items in the new list.
                        unselectAllItems();

                        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
                        // Reloads from the catalog using the app id carried by the broadcast, so
                        // deleted issues are no longer in the result.
                        Map<String, List<ICatalogItem>> map = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
                        List<ICatalogItem> catalogItemList = map.get(mSelectedTabTag);
                        if (catalogItemList == null)
                            catalogItemList = new ArrayList<>();
                        // buildData reorders catalogItemList in place, so it runs before setData;
                        // the adapter positions must match the section offsets it computes.
                        buildData(catalogItemList, sections);
                        mAdapter.setData(catalogItemList);
                        mSectionedAdapter.setSections(sections, false);
                        mAdapter.notifyDataSetChanged();

                        if (mDeletingProgressDialog != null)
                            mDeletingProgressDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Fields such as issueMap survive activity recreation; onResume loads the catalog again
        // only when the current views have no adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_archive, container, false);

        containerTabLayout = (LinearLayout) v.findViewById(R.id.container_tab_layout);
        containerNoContentItems = (LinearLayout) v.findViewById(R.id.container_no_content_items);
        categoryBar = (TabLayout) v.findViewById(R.id.tab_layout);

        mIssueActionController = VPApplication.getInstance().getIssueActionsController();
        mAppId = VPApplication.getInstance().getVPConfiguration().getAppId();
        // A new pending set is created with each view, so ids pending from an earlier view are
        // dropped.
        mIssueToDeleteMap = new HashSet<>();
        // Paired with the unregister in onDestroyView, so results that arrive while paused are
        // still received.
        downloadResultReceiver.registerReceiver(getContext());

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Column count comes from a resource so it can differ by configuration;
        // onConfigurationChanged reads it again.
        mGridLayoutManager = new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.num_columns_archive_grid));
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        return v;
    }

    /**
     * Reads the owned issues from the catalog again instead of using issueMap, so the tab reflects
     * any deletions. An open action mode is finished because its selected positions refer to the
     * previous list.
     */
    protected void onTabSelected(TabLayout.Tab tab){
        XRLog.d("onTabSelected: " + tab);
        XRLog.d("onTabSelectedTag: " + tab.getTag());
        mSelectedTabTag = tab.getTag();
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        Map<String, List<ICatalogItem>> map = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(mAppId);
        List<ICatalogItem> catalogItemList = map.get(mSelectedTabTag);
        if (catalogItemList == null)
            catalogItemList = new ArrayList<>();
        buildData(catalogItemList, sections);
        XRLog.d("catalogItemList: " + catalogItemList);
        XRLog.d("sections: " + sections);
        mAdapter.setData(catalogItemList);
        mSectionedAdapter.setSections(sections, false);
        mAdapter.notifyDataSetChanged();

        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onCoverClick(View coverView, int itemPosition, ICatalogItem item) {
        XRLog.v("onCoverClick");
        // In selection mode a tap only toggles the item, so the popup menu is not shown while
        // items are being picked.
        if (isInSelectionMode()) {
            toggleItemSelection(itemPosition);
        } else {
            buildAndShowIssuePopupMenu(coverView, itemPosition, item);
        }

    }

    @Override
    public boolean onCoverLongClick(View coverView, int itemPosition, ICatalogItem item) {
        XRLog.v("onCoverLongClick");
        // The first long press enters selection mode and creates the action mode. Later long
        // presses while it is open only toggle items, because mActionMode is no longer null.
        enableSelectionMode();
        toggleItemSelection(itemPosition);
        if (mActionMode == null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            mActionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.setTitle(getString(R.string.archive_select_items));
                    mode.setSubtitle(getString(R.string.archive_selected_items, mAdapter.getSelectedItemCount()));
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.fragment_archive_contextual_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Runs after each invalidate from toggle, select-all and unselect-all. When
                    // the count drops to zero the mode finishes, which calls onDestroyActionMode
                    // and leaves selection mode.
                    int selectedItemCount = mAdapter.getSelectedItemCount();
                    if (selectedItemCount > 0)
                        mode.setSubtitle(getString(R.string.archive_selected_items, mAdapter.getSelectedItemCount()));
                    else
                        mode.finish();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Respond to clicks on the actions in the CAB
                    int itemId = item.getItemId();
                    if (itemId == R.id.action_select_all) {
                        actionSelectAll(mode, item);
                    } else if (itemId == R.id.action_delete) {
                        actionDelete(mode, item);
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clears the selection and leaves selection mode. mActionMode is reset so the
                    // next long press starts a new action mode.
                    mAdapter.unselectAllItems();
                    disableSelectionMode();

                    // <-- Set reference to null
                    mActionMode = null;
                }
            });
        }

        return true;
    }

    protected void actionSelectAll(ActionMode mode, MenuItem item) {
        selectAllItems();
    }

    /**
     * Asks for confirmation first; the negative button has no listener, so it only closes the
     * dialog and leaves the selection as it is.
     */
    protected void actionDelete(ActionMode mode, MenuItem item) {
        XRLog.d("actionDelete");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(getString(R.string.archive_delete_selected_items_alert));

        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteItemsConfirmed();
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.no, null);

        alertDialogBuilder.show();

    }

    /**
     * Selected positions index the plain item list. For each one the issue id is recorded as
     * pending, then any download is cancelled and a delete is requested. The progress dialog
     * cannot be cancelled and is dismissed only by the receiver after the last DELETED result.
     */
    protected void onDeleteItemsConfirmed() {
        XRLog.d("onDeleteItemsConfirmed");
        HashSet<Integer> selectedPositions = mAdapter.getSelectedPositions();
        selectedPositionsSize = selectedPositions.size();
        for (Integer position : selectedPositions) {
            ICatalogItem catalogItem = mAdapter.getItemInPosition(position);
            mIssueToDeleteMap.add(catalogItem.getId());
            IssueDownloadService.cancelDownloadIssueWithoutDialog(getActivity(), mAppId, catalogItem);
            IssueDownloadService.deleteIssue(getActivity(), mAppId, catalogItem);
        }
        mDeletingProgressDialog = new ProgressDialog(getContext());
        mDeletingProgressDialog.setTitle(getString(R.string.please_wait));
        // The count shown is the size of the pending set, so duplicate ids are counted once.
        mDeletingProgressDialog.setMessage(getString(R.string.archive_deleting_items, mIssueToDeleteMap.size()));
        mDeletingProgressDialog.setCancelable(false);
        mDeletingProgressDialog.show();
    }

    @Override
    public void onMenuButtonClick(View menuButton, int itemPosition, ICatalogItem item) {
        // Ignored in selection mode, so the menu button cannot open a popup while items are being
        // picked.
        if (!isInSelectionMode()) {
            buildAndShowIssuePopupMenu(menuButton, itemPosition, item);
        }
    }

    protected void buildAndShowIssuePopupMenu(View view, int itemPosition, final ICatalogItem item){
        PopupMenu popMenu = new PopupMenu(getContext(), view);
        popMenu.inflate(R.menu.issue_purchased_menu);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean res = false;
                int itemId = menuItem.getItemId();
                if (itemId == R.id.read_action) {
                    XRLog.v("readAction");
                    mIssueActionController.readIssue(getContext(), null, mAppId, item);
                    res = true;
                } else if (itemId == R.id.download_action) {
                    XRLog.v("downloadAction");
                    mIssueActionController.downloadIssue(getContext(), null, mAppId, item);
                    res = true;
                } else if (itemId == R.id.summary_action) {
                    XRLog.v("summaryAction");
                    mIssueActionController.showSummary(getContext(), null, mAppId, item);
                    res = true;
                } else if (itemId == R.id.delete_action) {
                    XRLog.v("deleteAction");
                    // This id is not added to the pending set, so the receiver's removal leaves
                    // the set empty and its refresh runs on the first DELETED result. The value 1
                    // lets that refresh remove the tab when this was its only item.
                    selectedPositionsSize = 1;
                    mIssueActionController.deleteIssue(getContext(), null, mAppId, item);
                    res = true;
                }
                return res;
            }
        });
        // Reads the app id from the configuration, not from mAppId, which onResume takes from the
        // catalog manager.
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        IssueState state = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, item);
        MenuItem readItem = popMenu.getMenu().findItem(R.id.read_action);
        MenuItem downloadItem = popMenu.getMenu().findItem(R.id.download_action);
        MenuItem summaryItem = popMenu.getMenu().findItem(R.id.summary_action);
        MenuItem deleteItem = popMenu.getMenu().findItem(R.id.delete_action);
        // Read is shown for READABLE, NEED_UPDATE, DOWNLOADED and INCOMPLETE; download only for
        // PURCHASED; delete for NEED_UPDATE, DOWNLOADED and INCOMPLETE; summary in every listed
        // state when the item has one. Any other state keeps the visibility set by the menu
        // resource.
        switch (state) {
            case READABLE:
                readItem.setVisible(true);
                downloadItem.setVisible(false);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(false);
                break;
            case PURCHASED:
                readItem.setVisible(false);
                downloadItem.setVisible(true);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(false);
                break;
            case DOWNLOADING:
                readItem.setVisible(false);
                downloadItem.setVisible(false);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(false);
                break;
            case NEED_UPDATE:
            case DOWNLOADED:
                readItem.setVisible(true);
                downloadItem.setVisible(false);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(true);
                break;
            case DELETING:
                readItem.setVisible(false);
                downloadItem.setVisible(false);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(false);
                break;
            case INCOMPLETE:
                readItem.setVisible(true);
                downloadItem.setVisible(false);
                summaryItem.setVisible(item.hasSummary());
                deleteItem.setVisible(true);
                break;
            default:
                break;
        }
        popMenu.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fragment is retained, so it is the same layout manager that receives the new span
        // count after rotation.
        mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.num_columns_archive_grid));
    }

    /**
     * Groups items by year, sorts the year keys in descending order, rewrites itemList in place in
     * that order, and adds one Section per year at the index of that year's first item. For
     * example, years 2019, 2020, 2019 give the list [2020, 2019a, 2019b] and sections (0, "2020")
     * and (1, "2019"). Items keep their original order within a year.
     */
    protected void buildData(List<ICatalogItem> itemList, List<SectionedGridRecyclerViewAdapter.Section> sections) {
        // If either argument is null, neither list is changed.
        if (itemList != null && sections != null){
            HashMap<String, List<ICatalogItem>> map = new HashMap<>();
            for(ICatalogItem item : itemList) {
                // Years are keyed as strings, so the sort below compares them as text, character
                // by character.
                List<ICatalogItem> list = map.get(String.valueOf(item.getYear()));
                if(list == null) {
                    list = new ArrayList<>();
                    list.add(item);
                    map.put(String.valueOf(item.getYear()), list);
                }
                else {
                    list.add(item);
                }
            }
            int index = 0;
            List<String> list = asSortedList(map.keySet());
            // Cleared only after every item has been grouped into the map; the items are then
            // added back year by year.
            itemList.clear();
            for(String key : list){
                sections.add(new SectionedGridRecyclerViewAdapter.Section(index,key));
                index += map.get(key).size();
                itemList.addAll(map.get(key));
            }
        }
    }

    /**
     * Sorts a copy in descending order and leaves the source collection untouched.
     */
    private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        java.util.Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    protected boolean isInSelectionMode() {
        return mIsInSelectionMode;
    }

    protected void enableSelectionMode() {
        mIsInSelectionMode = true;
    }

    protected void disableSelectionMode() {
        mIsInSelectionMode = false;
    }

    protected void toggleItemSelection(int itemPosition) {
        boolean newState = mAdapter.toggleItemSelectionState(itemPosition);
        // The recycler view holds the sectioned adapter, which has header rows, so the item
        // position is converted before looking up the view holder to mark it selected.
        int pos = mSectionedAdapter.positionToSectionedPosition(itemPosition);
        ((RecyclerView.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(pos)).itemView.setSelected(newState);
        // invalidate triggers onPrepareActionMode, which updates the subtitle count or ends the
        // mode when nothing is selected.
        if (mActionMode != null)
            mActionMode.invalidate();
    }

    protected void selectAllItems() {
        mAdapter.selectAllItems();
        if (mActionMode != null)
            mActionMode.invalidate();
    }

    protected void unselectAllItems() {
        mAdapter.unselectAllItems();
        if (mActionMode != null)
            mActionMode.invalidate();
    }

    /**
     * Clears the subtitle as well. Nothing happens if the activity has no support action bar.
     */
    protected void setupActionBar(String title, int imgResId){

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setLogo(imgResId);
            actionBar.setSubtitle(null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the delete count left from a previous request, before any new delete is
        // requested.
        selectedPositionsSize = 0;
        setupActionBar(getResources().getString(R.string.archive_pages_title), R.drawable.transparent_bg_resource);
        // Replaces the configuration app id set in onCreateView with the catalog manager's current
        // app id, which the load below and later tab changes use.
        mAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        // The catalog is read on a background thread when it is not loaded yet or the current
        // views have no adapter. The adapters are created only in onPostExecute, on the main thread.
        if (issueMap == null || mRecyclerView.getAdapter() == null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    // Shown on the main thread before the background read starts, and dismissed in
                    // onPostExecute.
                    showWaitDialog();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // This is the only step off the main thread; every view is touched in
                    // onPostExecute.
                    issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(mAppId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The tabs are built before the selected position is read: a TabLayout selects
                    // the first tab added to it, so the position is 0 when there are tabs and -1
                    // when there are none. The listener is attached after the tabs, so this first
                    // selection does not reach onTabSelected and the list is built below instead.
                    initCategoryTabBar();
                    initNoContentItems();
                    int selectedPosition = categoryBar.getSelectedTabPosition();
                    if (selectedPosition != -1) {
                        mSelectedTabTag = categoryBar.getTabAt(selectedPosition).getTag();
                    }

                    XRLog.d("selected tab: " + mSelectedTabTag);

                    List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
                    // Uses the map read in the background, not a new catalog read as onTabSelected
                    // does.
                    List<ICatalogItem> catalogItemList = issueMap.get(mSelectedTabTag);
                    if (catalogItemList == null)
                        catalogItemList = new ArrayList<>();
                    buildData(catalogItemList, sections);
                    XRLog.d("catalogItemList: " + catalogItemList);
                    XRLog.d("sections: " + sections);
                    // New adapters are created on each load and set stable ids. The sectioned
                    // adapter wraps the item adapter and is the one the recycler view shows.
                    mAdapter = new ArchiveAdapter(catalogItemList);
                    mAdapter.setHasStableIds(true);
                    mAdapter.setOnItemClickListener(FragmentArchive.this);

                    mSectionedAdapter = new SectionedGridRecyclerViewAdapter(getContext(), R.layout.view_archive_section, R.id.section_text, mRecyclerView, mAdapter, sections);
                    mSectionedAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mSectionedAdapter);
                    dismissWaitDialog();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so getContext is still available.
        downloadResultReceiver.unregisterReceiver(getContext());
        super.onDestroyView();
    }

    /**
     * Tabs are rebuilt only when the map has keys; with an empty map any existing tabs are kept.
     * The bar is visible only with two or more tabs.
     */
    protected void initCategoryTabBar(){
        List<VPTab> tabList = getTabs();
        TabLayout.Tab tab;
        if (tabList.size() > 0) {
            categoryBar.removeAllTabs();
            for (int i = 0; i < tabList.size(); i++) {
                tab = categoryBar.newTab();
                tab.setText(tabList.get(i).getText());
                tab.setTag(tabList.get(i).getTag());
                categoryBar.addTab(tab);
            }

        }
        if (categoryBar.getTabCount() > 1) {
            containerTabLayout.setVisibility(View.VISIBLE);
        } else {
            containerTabLayout.setVisibility(View.GONE);
        }
        // Replaces any earlier listener, so repeated loads do not stack listeners. Unselect and
        // reselect events are ignored.
        categoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentArchive.this.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    protected void initNoContentItems(){
        // The no-content view follows the whole map, not the selected tab.
        if (issueMap.size() > 0) {
            setNoContentResourcesVisibility(View.GONE);
        } else {
            setNoContentResourcesVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates one tab per map key, with the key as both text and tag; tab order follows the map's
     * key iteration order.
     */
    protected List<VPTab> getTabs() {
        List<VPTab> tabs = new ArrayList<>();
        for (String key : issueMap.keySet()) {
            tabs.add(new VPTab(key, key));
        }
        return tabs;
    }

    /**
     * Reuses an existing dialog if there is one. The dialog cannot be cancelled, so it stays until
     * dismissWaitDialog.
     */
    protected synchronized void showWaitDialog(){
        if(waitDialog == null){
            waitDialog = new VPWaitDialog(getActivity(), false, null);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    protected synchronized void dismissWaitDialog(){
        if(waitDialog != null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        // Reset even when nothing was showing, so the next show builds a dialog for the current
        // activity.
        waitDialog = null;
    }

    protected void setNoContentResourcesVisibility(int visibility){
        containerNoContentItems.setVisibility(visibility);
    }

    @Override
    public String getName() {
        // Returns the simple class name as this fragment's name.
        return FragmentArchive.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        // Places this fragment in the archive section of the app.
        return VPAppSection.ARCHIVE;
    }
}
