/*
 * Runs the newsstand screen: category panels chosen from a tab bar or spinner, each filling a
 * recycler list and/or a swipeable cover pager with catalog issues or apps, plus a main issue view
 * and a blurred cover background. The hosting activity supplies the panels, magazine id and
 * action-bar label through FragmentNewsstandPanelsConfigurator. On resume the fragment either
 * refetches advertising and catalog, populates the layout once through startUpLayout, or only
 * refreshes visible items. Tab, spinner and pager selections all pass through onSelectPanel, which
 * rebuilds adapters for the current panel and edition. Download, purchase and pricing broadcasts
 * are received only between onResume and onPause and update the matching item views in place.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.search.IssueSearchActivity;
import com.selsaria.viewerplus.application.newsstand.panels.IssueViewSmallHolder;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewAppAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewIssueAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneAppViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.VPNewsstandPanelAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBar;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FragmentNewsstandPanels extends VPFragment {

	/**
	 * Maximum age of the last saved refresh timestamp before onResume refetches the catalog: 30
	 * minutes, which is 1,800,000 ms.
	 */
	public static final long REFRESH_CATALOG_FREQUENCY_IN_MILLIS = TimeUnit.MINUTES.toMillis(30);

	// layout controls
	private ImageView mBackground;

	private AppCompatSpinner mCategorySpinner;
	private TabLayout mCategoryTabBar;

	/**
	 * Large view for one issue; selectFirstIssue fills it, and the recycler adapter receives it so
	 * that row selection can drive it.
	 */
	protected MainIssueView mMainItem;
	private SmartphoneCoverViewPager mSmartphoneCoverPager;
	private SmartphoneCoverSeekBar mSmartphoneSeekBar;

	private RecyclerView mRecyclerView;
	private VPNewsstandPanelAdapter mRecyclerViewAdapter;
	private LinearLayoutManager mRecyclerViewLinearLayoutManger;
	protected VPWaitDialog waitDialog;

	/**
	 * Set by onCreateView each time a new view is inflated and cleared at the end of a successful
	 * startUpLayout, so onResume populates each new view hierarchy exactly once.
	 */
	protected boolean mNeedPopulateLayout;

	/**
	 * The hosting activity cast to the configurator interface; it stays null if the cast fails,
	 * and later calls on it would then throw.
	 */
	private FragmentNewsstandPanelsConfigurator fragmentConfigurator;

	// curent selected tab and item position
	private int mSelectedPanelPosition = 0;
	/**
	 * Index of the selected issue within the current panel, carried over when panels change or the
	 * configuration changes; it is passed to new adapters as their initial selection.
	 */
	private int mSelectedItemPosition = 0;

	/**
	 * Edition whose issues are shown, read from the catalog's saved edition for the magazine; null
	 * or "all_mgz" means no edition subtitle is shown.
	 */
	private String mSelectedEditionId = null;

	/**
	 * Kept so the listener attached to the cover pager by a previous startUpLayout can be removed
	 * before a new one is added; otherwise each forced repopulation would stack another listener.
	 */
	private ViewPager.OnPageChangeListener mCoverPageChangeListener;

	/**
	 * Working copy of the configurator's panels, minus issue panels that have no issues; tab and
	 * spinner positions index into this list.
	 */
	private List<VPPanel> mPanelList = new ArrayList<VPPanel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XRLog.v("onCreate (savedInstanceState: %s)", savedInstanceState);
		setHasOptionsMenu(true);
		// Fields such as panel list, selection and edition survive recreation of the host
		// activity. onCreateView inflates a new view each time, and the layout is populated
		// again.
		setRetainInstance(true);
		try {
			// Cast rather than receive through a parameter, so every hosting activity must
			// implement FragmentNewsstandPanelsConfigurator.
			fragmentConfigurator = (FragmentNewsstandPanelsConfigurator) getActivity();
		} catch (ClassCastException e) {
			XRLog.e("hosting activity must be implements CatalogKeysInjector class");
		}
		// Recording the time at creation means the first onResume refetches only if the catalog
		// was never fetched, not because of an old timestamp.
		saveLastCatalogRefreshTimestamp();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		XRLog.v("onCreateView (savedInstanceState: %s)", savedInstanceState);
		View mainView = null;

		// view creation (first call, erased state or restored state, whose view is not restored)
		mainView = inflater.inflate(R.layout.fragment_newsstand_panel, container, false);
		// Binds the view fields to the new hierarchy; the old references would point at views from
		// a destroyed layout because the instance is retained.
		initLayout(mainView);
		mNeedPopulateLayout = true;

		return mainView;
	}

	/**
	 * Looks up every view the screen may use; layouts for different devices can omit some, which
	 * leaves those fields null, and every later use checks for null first.
	 */
	protected void initLayout(View mainView) {
		XRLog.d("initLayout");
		mBackground = (ImageView) mainView.findViewById(R.id.blur_bg);

		mMainItem = (MainIssueView) mainView.findViewById(R.id.main_newsstand_item);
		mSmartphoneCoverPager = (SmartphoneCoverViewPager) mainView.findViewById(R.id.smartphone_cover_view);
		mSmartphoneSeekBar = (SmartphoneCoverSeekBar) mainView.findViewById(R.id.smartphone_cover_pager_seekbar);

		mRecyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);

		mCategoryTabBar = (TabLayout) mainView.findViewById(R.id.tab_layout_category_bar);
		mCategorySpinner = (AppCompatSpinner) mainView.findViewById(R.id.category_spinner);

	}

	/**
	 * Rebuilds the panel list, selection and all view bindings from the catalog. It runs only when
	 * a new view needs populating or when force is true, which is the case after a catalog refetch
	 * or configuration change.
	 */
	protected void startUpLayout(boolean force) {

		XRLog.v("startUpLayout");
		if (mNeedPopulateLayout || force) {
			mSelectedEditionId = VPApplication.getInstance().getCatalogManager().getCatalog()
					.getSavedEditionForMagazine(fragmentConfigurator.magazineId());

			// The panel position is reset to the configured start index on every population, while
			// mSelectedItemPosition is kept.
			mSelectedPanelPosition = VPApplication.getInstance().getVPConfiguration().getPanelConfiguration()
					.getStartIndex();

			mPanelList = new ArrayList<>(fragmentConfigurator.getPanels());

			List<VPPanel> panelsToRemove = new ArrayList<>();

			// drop issue panels without any issue
			for (VPPanel panel : mPanelList) {
				List<ICatalogItem> mIssues = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getIssuesForPanel(panel, mSelectedEditionId);

				if (panel.getItemType().equals("VP_ISSUE") || panel.getItemType().equals("VP_SUPPLEMENTS")) {
					if (mIssues == null || mIssues.size() == 0) {
						panelsToRemove.add(panel);
					}
				}
			}

			// Shifts the start index so it keeps pointing at the same panel. Example: panels A, B,
			// C, D with start index 2 (C); B is empty, its index 1 is below 2, so the start
			// becomes 1 and still shows C. If C itself is removed the index stays 2 and lands on
			// D.
			for (VPPanel panel : panelsToRemove) {
				if (mPanelList.indexOf(panel) < mSelectedPanelPosition) {
					mSelectedPanelPosition--;
				}
				mPanelList.remove(panel);
			}
			// If the removals left the index past the end, such as start 3 with only 2 panels
			// left, it falls back to the first panel.
			if (mSelectedPanelPosition >= mPanelList.size()) {
				mSelectedPanelPosition = 0;
			}

			if (mCategoryTabBar != null) {

				mCategoryTabBar.removeAllTabs();

				for (int i = 0; i < mPanelList.size(); i++) {

					mCategoryTabBar.addTab(mCategoryTabBar.newTab().setText(mPanelList.get(i).getLocalizedLabel()));
				}

				// The listener is attached only after all tabs are added, so building the tab bar
				// does not call onSelectPanel once for each tab.
				mCategoryTabBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						onSelectPanel(tab.getPosition());
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {

					}
				});

				// With no panels left this returns from startUpLayout entirely: the spinner,
				// recycler and pager are not set up and mNeedPopulateLayout stays true, so the
				// next onResume tries again.
				if (mPanelList == null || mPanelList.size() == 0)
					return;

				// The start index was shifted onto the panel list left after empty panels were
				// dropped, because getTabAt returns null for an index out of range.
				mCategoryTabBar.getTabAt(mSelectedPanelPosition).select();
			}
			if (mCategorySpinner != null) {

				ArrayAdapter<VPPanel> dataAdapter = new ArrayAdapter<VPPanel>(getActivity(), R.layout.newsstand_category_spinner_item, R.id.category_label,
						mPanelList);

				// A single panel leaves nothing to choose, so the spinner loses its background and
				// stops responding to clicks, acting as a plain label.
				if (mPanelList.size() <= 1) {
					mCategorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
					mCategorySpinner.setClickable(false);
				}

				mCategorySpinner.setAdapter(dataAdapter);
				mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onSelectPanel(position);

						if (null != mSmartphoneSeekBar) {
							int maxIssue = mSmartphoneCoverPager.getAdapter().getCount();
							if (maxIssue >= 2) {
								mSmartphoneSeekBar.setVisibility(View.VISIBLE);
							} else {
								mSmartphoneSeekBar.setVisibility(View.GONE);
							}

							mSmartphoneSeekBar.setProgress(0);
							mSmartphoneSeekBar.setMax(maxIssue);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Restores the computed start panel in the spinner; the spinner reports the
				// selection through onItemSelected above.
				mCategorySpinner.setSelection(mSelectedPanelPosition);
			}

			if (mRecyclerView != null) {

				mRecyclerViewLinearLayoutManger = new LinearLayoutManager(getActivity().getApplicationContext());
				// The list scrolls horizontally in portrait and vertically in landscape, matching
				// the two layouts' placement of the list.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mRecyclerViewLinearLayoutManger.setOrientation(LinearLayoutManager.HORIZONTAL);
				} else {
					mRecyclerViewLinearLayoutManger.setOrientation(LinearLayoutManager.VERTICAL);
				}
				mRecyclerView.setLayoutManager(mRecyclerViewLinearLayoutManger);
				if (mSelectedItemPosition >= 0) {
					mRecyclerView.smoothScrollToPosition(mSelectedItemPosition);
				}

				// Fills the main issue view with the first issue of the first VP_ISSUE panel
				// before the selected panel's adapters are built.
				selectFirstIssue();
			}

			if (mSmartphoneCoverPager != null) {
				if (mCoverPageChangeListener != null) {
					mSmartphoneCoverPager.removeOnPageChangeListener(mCoverPageChangeListener);
				}
				mCoverPageChangeListener = new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						XRLog.d("onPageSelected");
						mSmartphoneSeekBar.setProgress(position);
						if (mSmartphoneCoverPager.getAdapter() instanceof SmartphoneIssuePagerAdapter) {
							SmartphoneIssuePagerAdapter mAdapter = (SmartphoneIssuePagerAdapter) mSmartphoneCoverPager.getAdapter();
							ICatalogItem issue = mAdapter.getCatalogItem(position);
							AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), issue.getMagazineId(), issue.getIssueCode());
							// Page changes keep the seek bar in step and, for issue pagers,
							// announce the new issue to the advertising space, update the blurred
							// background and track the selection.
							applyBlurEffect(issue.getCoverUrl());                          VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(issue);

                        }
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				};
				mSmartphoneCoverPager.addOnPageChangeListener(mCoverPageChangeListener);
			}
			// Loads the selected panel explicitly, because the tab and spinner callbacks may not
			// fire when their selection is unchanged, for example when the start index is already
			// the selected tab.
			onSelectPanel(mSelectedPanelPosition);
			mNeedPopulateLayout = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		XRLog.v("onResume");


		// Refetch when the last refresh is over 30 minutes old or the catalog was never fetched;
		// otherwise populate a fresh view, or else only redraw the state of items already on
		// screen.
		if (needCatalogRefresh()) {
			// Refresh data
			refreshNewsstand();
		} else if (mNeedPopulateLayout) {
			startUpLayout(false);
		} else {
			// refresh visible items only
			refreshVisibleItems();
		}

		// reload actionbar toolbar
		ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// A non-empty label from the configurator becomes the title; otherwise the newsstand
			// logo is shown with empty title and subtitle.
			if (fragmentConfigurator.getActionBarLabel() != null && !fragmentConfigurator.getActionBarLabel().equals("")) {
				actionBar.setTitle(fragmentConfigurator.getActionBarLabel());
			} else {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(true);
				actionBar.setLogo(R.drawable.logo_newsstand_top);
				actionBar.setTitle("");
				actionBar.setSubtitle(null);
			}

			if (mSelectedEditionId != null && !mSelectedEditionId.equals("all_mgz")) {
				String editionTitle = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
				actionBar.setSubtitle((editionTitle));
			}
		} else {
			XRLog.d("SupportActionBar is null!");
		}

		// Registered on every resume and unregistered in onPause, so download and purchase events
		// are handled only while the fragment is in the foreground.
		registerReceivers(getActivity());
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}

	@Override
	public void onPause() {
		XRLog.v("onPause");
		// Receivers are unregistered and any pending blur is cancelled before super.onPause, so no
		// background update is applied while paused.
		unregisterReceivers(getActivity());
		if(blurEffectTask != null)
			blurEffectTask.cancel(true);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		XRLog.v("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Captures the list selection before the views are replaced, so startUpLayout can restore
		// it in the new layout.
		if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerViewAdapter != null)
			mSelectedItemPosition = mRecyclerViewAdapter.getSelection();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate a new view and set it as the root view for your screen
		View newView = inflater.inflate(R.layout.fragment_newsstand_panel, null);

		(((ViewGroup) getView())).removeAllViews();
		initLayout(newView);
		((ViewGroup) getView()).addView(newView);
		// Forced because mNeedPopulateLayout is already false once the screen has been populated.
		startUpLayout(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);
		ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
		if (catalog != null) {
			// Re-reads the saved edition so the subtitle matches the catalog even if the edition
			// changed elsewhere.
			mSelectedEditionId = catalog.getSavedEditionForMagazine((fragmentConfigurator.magazineId()));
		}
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.id.action_change_edition) {
				// With no local editions for the magazine the change-edition item is hidden and
				// any edition subtitle is cleared.
				if (buildLocalEditionList().size() == 0) {
					menu.getItem(i).setVisible(false);
					((VPBaseNewsstandActivity) getActivity()).getSupportActionBar().setSubtitle(null);
				}
			}
		}

		XRLog.d("CurrentEdition " + mSelectedEditionId);
		if (mSelectedEditionId != null && !mSelectedEditionId.equals("all_mgz")) {
			String editionTitle = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
			ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
			actionBar.setSubtitle((editionTitle));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_refresh_newsstand:
			refreshNewsstand();
			break;
		case R.id.action_change_edition:
			changeEdition();
			break;
		case R.id.action_search_issues:
			startActivity(new Intent(getActivity(), IssueSearchActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Shows a non-cancelable wait dialog, fetches advertising, then fetches the catalog from the
	 * advertising callback. That order means the layout is rebuilt only after both have completed.
	 */
	public void refreshNewsstand() {
		// A dialog left from an earlier refresh is dismissed before being replaced, so it is not
		// left on screen without a reference.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		waitDialog = new VPWaitDialog(getActivity());
		waitDialog.setCancelable(false);
		waitDialog.show();

		VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback() {

			@Override
			public void onPrefetchComplete(boolean result) {

			}

			@Override
			public void onFetchComplete(boolean result) {
				VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

					@Override
					public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
						// The layout is rebuilt whatever the result, so a failed fetch still
						// redraws from the catalog data already held.
						startUpLayout(true);

						waitDialog.dismiss();
						if (mMainItem != null)
							mMainItem.refreshItemState();

                        // Only SUCCESS and FAILED are tracked as the end of the update; any other
                        // result records no end event.
                        if(result == DownloadResult.SUCCESS) {
                            VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
                        } else if(result == DownloadResult.FAILED) {
                            VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
                        }
						// Saved even after a failure, so the next timed refetch waits another 30
						// minutes.
						saveLastCatalogRefreshTimestamp();
					}
				});
			}
		});

        // The START event is sent once fetch has returned, after the completion callback chain has
        // been set up.
        VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, null, VPTrackerInterface2.EventState.START);

	}

	/**
	 * Finds the first panel of type VP_ISSUE in list order and shows its first issue for the
	 * current edition in the main view; nothing changes if there is no such panel or it has no
	 * issues.
	 */
	protected void selectFirstIssue() {
		VPPanel firstIssuePanel = null;

		for (VPPanel panel : mPanelList) {
			if (panel.getItemType().equals("VP_ISSUE")) {
				firstIssuePanel = panel;
				break;
			}
		}

		if (firstIssuePanel != null && mMainItem != null) {
			List<ICatalogItem> issues = VPApplication.getInstance().getCatalogManager().getCatalog().getIssuesForPanel(firstIssuePanel, mSelectedEditionId);
			ICatalogItem issue = null;
			if (issues.size() > 0)
				issue = issues.get(0);

			String appId = null;
			if (firstIssuePanel.getItemType().equals("VP_DEMO")) {
				appId = VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
			} else {
				appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			}

			if (issue != null)
				mMainItem.setItem(appId, issue);
		}
	}

	/**
	 * Central handler for panel selection from tabs, the spinner, edition changes and
	 * startUpLayout. It records the position and then builds new adapters for the panel's type.
	 */
	private void onSelectPanel(int position) {
		XRLog.v("onSelectPanel: " + position);
		mSelectedPanelPosition = position;
		if (mPanelList == null || mPanelList.size() <= 0) {
			return;
		}
		final VPPanel panel = mPanelList.get(position);
		XRLog.d("Panel magazines " + panel.getMagazineIds());

		// Issue-like panels get a fresh issue adapter for the recycler and the pager, both filled
		// with the panel's issues for the current edition.
		if (panel.getItemType().equals("VP_ISSUE") || panel.getItemType().equals("VP_DEMO")  || panel.getItemType().equals("VP_SUPPLEMENTS")) {
			List<ICatalogItem> mIssues = VPApplication
					.getInstance()
					.getCatalogManager()
					.getCatalog()
					.getIssuesForPanel(panel, mSelectedEditionId);

			if (mRecyclerView != null) {
				mRecyclerViewAdapter= new RecyclerViewIssueAdapter(panel, mIssues, mMainItem, mSelectedItemPosition);

                final RecyclerViewIssueAdapter issueAdapter = (RecyclerViewIssueAdapter)mRecyclerViewAdapter;

				// Row selection keeps the item position for later restores, announces the issue to
				// the advertising space, updates the blurred background and tracks the choice.
				issueAdapter.setOnItemSelectedListener(new VPNewsstandPanelAdapter.OnItemSelectedListener<IssueViewSmallHolder>() {
					@Override
					public void onItemSelected(ViewGroup recyclerView, int position, IssueViewSmallHolder selectedItem) {
						mSelectedItemPosition = position;
                        ICatalogItem item = issueAdapter.getItem(position);
                        XRLog.d("sending viewspace change notification " + item.getMagazineId() + " issue:" + item.getIssueCode());
                        AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                        applyBlurEffect(item.getCoverUrl());                 VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
                    }
				});
                mRecyclerView.setAdapter(issueAdapter);
				// The carried-over item position is applied after the adapter is attached, so it
				// reselects the same index in the new panel.
				mRecyclerViewAdapter.setSelection(mSelectedItemPosition);
            }

			if (mSmartphoneCoverPager != null) {
                SmartphoneIssuePagerAdapter issueAdapter = instantiateSmartphoneIssuePagerAdapter(mIssues);
				mSmartphoneCoverPager.setAdapter(issueAdapter);
				if (mSmartphoneCoverPager.getAdapter() instanceof SmartphoneIssuePagerAdapter) {
					SmartphoneIssuePagerAdapter mAdapter = (SmartphoneIssuePagerAdapter) mSmartphoneCoverPager.getAdapter();
					// The pager reports the issue at the carried-over item position, or the first
					// issue when the new panel's issue list is shorter; nothing when it is empty.
					int issueCount = mAdapter.getCount();
					if (issueCount > 0) {
						// Falls back to the first issue when the new panel is shorter. Example:
						// item position 4 with 3 issues gives 4 < 3 false, so issue 0 is reported.
						ICatalogItem issue = mAdapter.getCatalogItem(mSelectedItemPosition < issueCount ? mSelectedItemPosition : 0);
						AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), issue.getMagazineId(), issue.getIssueCode());
						applyBlurEffect(issue.getCoverUrl());
						VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(issue);
					}
                }
			}
		} else if (panel.getItemType().equals("APP")) {
			if (mRecyclerView != null) {
				mRecyclerView.setAdapter(new RecyclerViewAppAdapter(panel.getItems()));
			}
			if (mSmartphoneCoverPager != null) {
				mSmartphoneCoverPager.setAdapter(new SmartphoneAppViewPagerAdapter(getActivity(), panel.getItems()));
			}
		} else if (panel.getItemType().equals("WEBSITE")) {

		}
	}

	@Override
	public String getName() {
		return FragmentNewsstandPanels.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.ISSUE_CATALOG;
	}

	/**
	 * Overridable factory for the pager adapter; it reads the panel at mSelectedPanelPosition, so
	 * it must be called after onSelectPanel has stored the new position.
	 */
	protected SmartphoneIssuePagerAdapter instantiateSmartphoneIssuePagerAdapter(List<ICatalogItem> items) {
		return new SmartphoneIssuePagerAdapter(mPanelList.get(mSelectedPanelPosition), items);
	}

	/**
	 * Shows a single-choice dialog of the magazine's local editions. On OK the checked edition is
	 * saved to the catalog, the current panel is reloaded with it and the subtitle is updated;
	 * cancel changes nothing.
	 */
	private void changeEdition() {
		XRLog.v("actionSelectLocalEdition");
		final List<IMagazineEdition> list = buildLocalEditionList();

		final ArrayAdapter<IMagazineEdition> listAdapter = new ArrayAdapter<IMagazineEdition>(getActivity(), android.R.layout.simple_list_item_single_choice, list);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.change_edition);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				XRLog.d("onClick positive button");
				ListView listView = ((AlertDialog) dialog).getListView();

				// The choice is read from the list view's checked position only when OK is
				// pressed, because the single-choice listener below does nothing.
				mSelectedEditionId = ((IMagazineEdition) listView.getAdapter().getItem(listView.getCheckedItemPosition())).getId();
				VPApplication.getInstance().getCatalogManager().getCatalog()
						.saveEditionForMagazine(fragmentConfigurator.magazineId(), mSelectedEditionId);

				onSelectPanel(mSelectedPanelPosition);
				String editionTitle = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
				ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
				actionBar.setSubtitle((editionTitle));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				XRLog.d("onClick negative button");
			}
		});
		// Preselects the saved edition, or the first entry when the saved id is not in the list.
		int selected = 0;
		for (IMagazineEdition ed : list) {
			if (ed.getId().equals(mSelectedEditionId)) {
				selected = list.indexOf(ed);
				break;
			}
		}
		builder.setSingleChoiceItems(listAdapter, selected, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Returns a new list each time; it is empty, never null, when either the catalog or its
	 * editions for the magazine are null.
	 */
	protected List<IMagazineEdition> buildLocalEditionList() {
		XRLog.i("Monohead! buildLocalEditionList- Magazine: " + fragmentConfigurator.magazineId());
		List<IMagazineEdition> list;
		ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

		if (catalog != null) {
			Collection<IMagazineEdition> editions = VPApplication.getInstance().getCatalogManager().getCatalog()
					.getMagazineEditions(fragmentConfigurator.magazineId());
			if (editions != null) {
				list = new ArrayList<IMagazineEdition>(editions);
			} else {
				list = new ArrayList<IMagazineEdition>();
			}
		} else {
			list = new ArrayList<IMagazineEdition>();
		}

		return list;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved: selection and panel state live in fields that survive through
        // setRetainInstance.
        super.onSaveInstanceState(outState);
	}
	/**
	 * A single thread runs the blur tasks one after another in submission order, rather than in
	 * parallel on the shared AsyncTask pool.
	 */
	private
    ExecutorService BLUR_THREAD_PULL_EXECUTOR = Executors
            .newSingleThreadExecutor();
	/**
	 * Each call returns a new task, because an AsyncTask can be executed only once.
	 */
	protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {
		return new AsyncTask<Bitmap, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Bitmap... params) {

				Bitmap bmp = VPBitmapUtils.createBlurredImage(80, params[0], 0.3f);
				return bmp;

			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The result is dropped if the fragment has been detached while the blur ran,
				// since mBackground would then belong to a discarded view.
				if (FragmentNewsstandPanels.this.isAdded()) {

					Drawable background = new BitmapDrawable(VPApplication.getInstance().getResources(), result);
					// When a background already exists, the new blur fades in over the old one in
					// 250 ms instead of replacing it abruptly.
					if(mBackground.getDrawable() != null) {
						Drawable[] layers = {mBackground.getDrawable(), background};
						TransitionDrawable transitionBackground = new TransitionDrawable(layers);
						mBackground.setImageDrawable(transitionBackground);
						transitionBackground.startTransition(250);
					} else {
						mBackground.setImageDrawable(background);
					}
				}
			}
		};
	}

    private AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;
	/**
	 * Loads the cover, blurs it in the background and sets it as the screen background. Two
	 * configuration flags gate this: the kiosk flag decides whether the cover is loaded at all,
	 * and the newsstand flag whether the blur task runs.
	 */
	protected void applyBlurEffect(String coverUrl) {
		if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {

			ImageLoader.getInstance().loadImage(coverUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					// A task that is cancelled or finished is simply replaced; one still pending
					// or running is cancelled first, so only the most recent cover's blur reaches
					// the background.
					if(blurEffectTask == null) {
						blurEffectTask = getNewBlurTask();
					} else if(!(!blurEffectTask.isCancelled() && !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
						blurEffectTask = getNewBlurTask();
					} else {
						blurEffectTask.cancel(true);
						blurEffectTask = getNewBlurTask();
					}

					if (VPConfiguration.getInstance().isNewsstandBlurEffectEnabled()) {
                          blurEffectTask.executeOnExecutor(BLUR_THREAD_PULL_EXECUTOR, loadedImage);

					}
				}
			});
		}
	}

	/**
	 * Redraws item state without rebuilding adapters: the main view, the pager children that are
	 * issue views and the recycler rows from first to last visible. With no rows both positions
	 * are -1, the lookup returns null and nothing is refreshed.
	 */
	protected void refreshVisibleItems() {
		if (mMainItem != null) {
			XRLog.v("refreshVisibleItems main item");
			mMainItem.refreshItemState();
		}

		if (mSmartphoneCoverPager != null) {
			int childCount = mSmartphoneCoverPager.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// Only children the pager currently holds as views are refreshed; pages outside
				// its kept range are redrawn when they are recreated.
				if (mSmartphoneCoverPager.getChildAt(i) instanceof MainIssueView) {
					XRLog.v("refreshVisibleItems smartphone item");
					((MainIssueView) mSmartphoneCoverPager.getChildAt(i)).refreshItemState();
				}
			}
		}

		if (mRecyclerView != null && mRecyclerViewLinearLayoutManger != null) {
			int firstVisibleChildPosition = mRecyclerViewLinearLayoutManger.findFirstVisibleItemPosition();
			int lastVisibleChildPosition = mRecyclerViewLinearLayoutManger.findLastVisibleItemPosition();

			for (int i = firstVisibleChildPosition; i <= lastVisibleChildPosition; i++) {
				RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(i);
				if (holder instanceof IssueViewSmallHolder) {
					XRLog.v("refreshVisibleItems tablet item");
					((IssueViewSmallHolder) holder).refreshItemState();
				}
			}
		}
	}

	/**
	 * Refreshes every visible view showing the given issue id and, when progress is not null, also
	 * sets the download progress on the main and pager views.
	 */
	protected void refreshItem(Long issueId, Integer progress) {
		if (mMainItem != null && mMainItem.getItem() != null && mMainItem.getItem().getId().longValue() == issueId.longValue()) {
			XRLog.v("refreshItem main item");
			mMainItem.refreshItemState();
			if (progress != null)
				mMainItem.setProgress(progress);
		}

		if (mSmartphoneCoverPager != null) {
			int childCount = mSmartphoneCoverPager.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (mSmartphoneCoverPager.getChildAt(i) instanceof MainIssueView) {
					MainIssueView miv = (MainIssueView) mSmartphoneCoverPager.getChildAt(i);
					if (miv.getItem().getId().longValue() == issueId.longValue()) {
						XRLog.v("refreshItem smartphone item");
						((MainIssueView) miv).refreshItemState();
						if (progress != null) {
							miv.setProgress(progress);
						}
					}
				}
			}
		}

		if (mRecyclerView != null) {
			// The recycler row is found by a view tag equal to the issue id, so rows scrolled out
			// of view are not updated here.
			View v = mRecyclerView.findViewWithTag(issueId);
			if (v != null) {
				int position = mRecyclerView.getChildLayoutPosition(v);
				RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(position);
				if (holder instanceof IssueViewSmallHolder) {
					XRLog.v("refreshItem smartphone item");
					((IssueViewSmallHolder) holder).refreshItemState();
				}
			}
		}
	}

	/**
	 * Hook called when a full issue becomes readable, with a new empty View; it does nothing here.
	 */
	protected void onCanReadIssue(final Context context, final View v, String appId, final Long issueId) {
	}

	protected void onIssuePurchased(String purchasedSku) {
		XRLog.d("onIssuePurchased received");
		refreshVisibleItems();
	}

	/**
	 * Writes the refresh time to the activity's private preferences; needCatalogRefresh compares
	 * against it.
	 */
	protected void saveLastCatalogRefreshTimestamp() {
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putLong("onPauseTimestamp", System.currentTimeMillis())
				.commit();
	}

	private long getLastOnPauseTimestamp() {
		// When no time is stored the current time is returned, so the elapsed time is about zero
		// and no timed refresh is triggered.
		return getActivity().getPreferences(Context.MODE_PRIVATE).getLong("onPauseTimestamp", System.currentTimeMillis());
	}

	protected boolean needCatalogRefresh() {
		// Example: a refresh saved 31 minutes ago gives 1,860,000 ms, which is more than
		// 1,800,000, so a refresh is due; a catalog that was never fetched always triggers one.
		return (((System.currentTimeMillis() - getLastOnPauseTimestamp()) > REFRESH_CATALOG_FREQUENCY_IN_MILLIS) || !VPApplication
				.getInstance().getCatalogManager().isCatalogFetched());
	}

	IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {

		@Override
		public void onIssueDescriptorDownloaded(Long issueId) {
			XRLog.d("DownloadIssueDescriptor received: " + issueId);
			// Only the main issue view is refreshed for a downloaded descriptor; pager and list
			// items are not.
			if (mMainItem != null && mMainItem.getItem() != null && mMainItem.getItem().getId().longValue() == issueId.longValue()) {
				XRLog.d("refreshing...");
				mMainItem.refreshItemState();
			}
		}
	};

	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
			XRLog.d("DownloadPause received: " + issueId);
			refreshItem(issueId, null);
		}
	};

	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

		@Override
		public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
			// Progress broadcasts without an issue id are ignored, because refreshItem compares
			// ids through longValue.
			if (issueId != null) {
				XRLog.v("DownloadProgress received: " + issueId + " - " + progress + "%" );
				refreshItem(issueId, progress);
			}
		}
	};

	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			// A preview download shows the wait dialog, creating one if needed, until the result
			// or readable event dismisses it; a full download only updates that issue's views.
			if (downloadingPreview) {
				if (waitDialog == null) {
					waitDialog = new VPWaitDialog(getActivity());
					waitDialog.setCancelable(false);
				}
				waitDialog.show();
			} else {
				XRLog.d("DownloadStart received: " + issueId);
				refreshItem(issueId, null);
			}
		}
	};

	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult downloadResult,
				boolean downloadPreview) {
			XRLog.d("DownloadResult received: " + downloadResult);
			// The preview's wait dialog is dismissed, or for a full download the issue's views are
			// refreshed; in both cases the hosting activity handles the result.
			if (downloadPreview) {
				if (waitDialog != null) {
					waitDialog.dismiss();
				}
			} else {
				refreshItem(issueId, null);
			}
			((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(downloadResult);
		}
	};

	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {

		@Override
		public void onIssueReadable(final String appId, final Long issueId, boolean preview) {

			XRLog.d("IssueReadable received: " + issueId);

			// For a preview, the issue is fetched first and the preview opens only when that fetch
			// completes, which also closes the wait dialog. For a full issue, its views are
			// refreshed and the onCanReadIssue hook is called.
			if (preview) {
				final ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(appId, issueId);
				VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

					@Override
					public void onFetchComplete(IIssue issue) {
						VPApplication.getInstance().getIssueActionsController()
								.readPreview(getActivity(), appId, item);
						if (waitDialog != null) {
							waitDialog.dismiss();
						}
					}
				});
			} else {
				refreshItem(issueId, null);
				onCanReadIssue(getActivity(), new View(getActivity()), appId, issueId);
			}
		}
	};

	/**
	 * Protected so subclasses can reach it; a purchase goes through onIssuePurchased, which
	 * redraws all visible items.
	 */
	protected ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {

		@Override
		public void onItemPurchased(String purchasedSku) {
			onIssuePurchased(purchasedSku);
		}
	};


	PricingUpdatedReceiver pricingUpdatedReceiver = new PricingUpdatedReceiver() {

		@Override
		public void onPricingUpdated() {
			XRLog.d("PricingUpdated received");
			refreshVisibleItems();
		}
	};

	/**
	 * Registers the same eight receivers that unregisterReceivers removes; a receiver added to one
	 * list must be added to the other.
	 */
	private void registerReceivers(Context context) {
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
		issueDescriptorDownloadedReceiver.registerReceiver(context);
		pricingUpdatedReceiver.registerReceiver(context);
	}

	private void unregisterReceivers(Context context) {
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
		issueDescriptorDownloadedReceiver.unregisterReceiver(context);
		pricingUpdatedReceiver.unregisterReceiver(context);
	}

}
