/*
 * Builds the newsstand kiosk screen: a grid of catalog issues filtered by category, topped by a
 * carousel of featured issues and a category chooser that is a tab bar on tablets and a spinner on
 * phones. onCreateView runs buildData first, because initLayout reads the filtered category list
 * to decide whether to show the chooser; populateLayout then fills the grid and carousel adapters.
 * The shared fields mItemsMap, mCategorizedItems and mCatalogKeysList, plus mCurrentTab, tie the
 * chosen category to the grid contents, and onRefreshCatalogComplete rebuilds them and
 * repopulates. Download, readability and purchase callbacks find the matching issue cells among
 * the grid's visible children and refresh them.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridAdapter;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.comparator.ReleaseDateComparator;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.carousel.VPCarouselAdapter;
import com.selsaria.viewerplus.ui.carousel.VPCarouselItemView;
import com.selsaria.viewerplus.ui.search.KioskSearchActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FragmentKiosk extends VPBaseNewsstandFragment {
	// Views
	// ---------------------------------------------------------------------------------------------------------------

	private String mAppId;
	/**
	 * Read from the R.bool.isTablet resource; it picks tab bar or spinner and also the grid's top
	 * padding.
	 */
	protected Boolean mIsTablet;
	/**
	 * Tablet-only header that holds mCategoryBar; it stays null on phones, as the spinner fields
	 * stay null on tablets.
	 */
	private View mTabLayout;
	private TabLayout mCategoryBar;
	private AppCompatSpinner mCategorySpinner;
	private View mCategorySpinnerLayout;
	/**
	 * Header-capable host: mGridView is its adapter view, the carousel is its first header and the
	 * category chooser its secondary header.
	 */
	private VPHeaderAbsView gridIssues;
	private View carouselView;
	private VPCarousel carousel;
	private GridView mGridView;
	private View bannerLayout;
	private LinearLayout bannerContainer;

	/**
	 * Current carousel adapter, also registered as the carousel's page change listener;
	 * populateLayout replaces it on every call.
	 */
	private VPCarouselIssuesAdapter adapter;
	private ReleaseDateComparator mReleaseDateComparator = new ReleaseDateComparator();
	/**
	 * Index into mCatalogKeysList of the selected category. It is kept across catalog refreshes,
	 * and populateLayout skips the grid when the list has shrunk below it.
	 */
	private int mCurrentTab = 0;
	private TextView carouselMagazineName;
	private TextView carouselMagazineLabel;


	// Initialization
	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The app id must be set before buildData, which passes it to getKioskIssues.
		mAppId = VPApplication.getInstance().getVPConfiguration().getAppId();
		mIsTablet = getResources().getBoolean(R.bool.isTablet);

		buildData();

		View mainView = inflater.inflate(R.layout.fragment_kiosk_new, container, false);

		initLayout(mainView, inflater);
		populateLayout();

		return mainView;
	}

	private void initLayout(View mainView, LayoutInflater inflater) {
		// Inflated without a parent and added by hand so that onConfigurationChanged can swap it
		// for a fresh inflation.
		bannerLayout = inflater.inflate(R.layout.fragment_kiosk_new_banner, null);
		bannerContainer = (LinearLayout) mainView.findViewById(R.id.banner_container);
		bannerContainer.addView(bannerLayout);

		gridIssues = (VPHeaderAbsView) mainView.findViewById(R.id.kiosk_grid);

		carouselView = inflater.inflate(R.layout.view_carousel_layout, null, false);
		carousel = (VPCarousel) carouselView.findViewById(R.id.carousel);
		carouselMagazineName = (TextView) carouselView.findViewById(R.id.carousel_magazine_name);
		carouselMagazineLabel = (TextView) carouselView.findViewById(R.id.carousel_issue_label);
		blurBg = (ImageView) mainView.findViewById(R.id.blur_bg);

		// The grid is built in code rather than inflated, then handed to gridIssues through
		// setAdapterView.
		mGridView = new GridView(getActivity());

		// The column count comes from orientation-specific integer resources;
		// onConfigurationChanged repeats the same choice.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
		} else {
			mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
		}

		// Spacing of 10dp in pixels; phones get double top padding, so on a phone the grid has
		// 20dp above and 10dp on the other sides.
		int padding = VPUtilities.dpToPx(getActivity(), 10);
		mGridView.setHorizontalSpacing(padding);
		mGridView.setVerticalSpacing(padding);

		int paddingTop = mIsTablet ? padding : padding * 2;
		mGridView.setPadding(padding, paddingTop, padding, padding);
		gridIssues.setAdapterView(mGridView);
		gridIssues.addHeaderView(carouselView);

		// Both chooser variants are inflated even with one category, so onRefreshCatalogComplete
		// can attach the header later; it is only added when there are two or more categories.
		if (mIsTablet) {
			mTabLayout = getActivity().getLayoutInflater().inflate(R.layout.view_newsstand_category_tab_layout,
					gridIssues, false);
			mCategoryBar = (TabLayout) mTabLayout.findViewById(R.id.tab_layout_category_bar);

			if (mCatalogKeysList.size() > 1) {
				gridIssues.addSecondaryHeaderView(mTabLayout);
			}
		} else {
			mCategorySpinnerLayout = getActivity().getLayoutInflater().inflate(R.layout.view_newsstand_category_spinner,
					gridIssues, false);
			mCategorySpinner = (AppCompatSpinner) mCategorySpinnerLayout.findViewById(R.id.category_spinner);

			if (mCatalogKeysList.size() > 1) {
				gridIssues.addSecondaryHeaderView(mCategorySpinnerLayout);
			}
		}
	}

	private void populateLayout() {
		// With no kiosk issue map nothing is populated, and the carousel keeps whatever adapter it
		// had.
		if (mItemsMap != null) {
			if (mIsTablet) {
				populateTabletLayout();
			} else {
				populateSmartphoneLayout();
			}

			// The grid is only rebuilt when at least one category exists and the remembered index
			// still points into the list.
			if (mCatalogKeysList.size() > 0 && mCurrentTab < mCatalogKeysList.size()) {
				List<ICatalogItem> items = mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab).getId());
				// Sorts the list held in mCategorizedItems in place, so the stored category order
				// changes too.
				Collections.sort(items, this.mReleaseDateComparator);

				IssueGridAdapter adapterGrid = new IssueGridAdapter(
						getActivity(),
						new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab)
								.getId()) == null ? new ArrayList<ICatalogItem>() : items);
				gridIssues.setAdapter(adapterGrid);
			}

			// Detaching the old adapter first stops a stale adapter from also reacting to page
			// changes and overwriting the title labels.
			if (adapter != null) {
				carousel.removeOnPageChangeListener(adapter);
			}
			initCarouselAdapter();
			carousel.setAdapter(adapter);
			carousel.addOnPageChangeListener(adapter);
			carousel.setCurrentItem(adapter.getFirstPage());
		}
	}

	/**
	 * Reorders issues for the carousel: index 0 and every odd index keep their order, and even
	 * indices from 2 upward are appended in reverse. For A,B,C,D,E this gives A,B,D then E,C, so
	 * A,B,D,E,C. Null entries are dropped. The catalog's own carousel list is used when non-empty;
	 * otherwise all kiosk issues sorted by release date are used.
	 */
	private void initCarouselAdapter() {
		List<ICatalogItem> issues = new ArrayList<ICatalogItem>(mItemsMap.values());
		List<ICatalogItem> carouselIssues = VPApplication.getInstance().getCatalogManager().getCatalog().getCarousel();
		XRLog.d("carousel issues :" + carouselIssues);

		Collections.sort(issues, this.mReleaseDateComparator);

		LinkedList<ICatalogItem> transposedIssues = new LinkedList<ICatalogItem>();
		LinkedList<ICatalogItem> secondHalf = new LinkedList<ICatalogItem>();

		if (carouselIssues.size() > 0) {
			for (int i = 0; i < carouselIssues.size(); i++) {
				if (i % 2 == 0 && i != 0) {
					if (carouselIssues.get(i) != null) {
						secondHalf.add(carouselIssues.get(i));
					}
				} else {
					if (carouselIssues.get(i) != null) {
						transposedIssues.add(carouselIssues.get(i));
					}
				}
			}

			// Appends the collected even-index items from last to first.
			for (int i = secondHalf.size() - 1; i >= 0; i--) {
				transposedIssues.add(secondHalf.get(i));
			}
			adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, transposedIssues);
		} else {
			for (int i = 0; i < issues.size(); i++) {
				if (i % 2 == 0 && i != 0) {
					if (issues.get(i) != null) {
						secondHalf.add(issues.get(i));
					}
				} else {
					if (issues.get(i) != null) {
						transposedIssues.add(issues.get(i));
					}
				}
			}

			for (int i = secondHalf.size() - 1; i >= 0; i--) {
				transposedIssues.add(secondHalf.get(i));
			}
			adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, transposedIssues);
		}
	}

	protected void populateTabletLayout() {
		XRLog.d("populateTabletLayout mCatalogKeysList.size(): " + mCatalogKeysList.size());
		// Clearing first keeps a repopulation after a catalog refresh from duplicating tabs.
		mCategoryBar.removeAllTabs();
		for (int i = 0; i < mCatalogKeysList.size(); i++) {
			mCategoryBar.addTab(mCategoryBar.newTab().setText(mCatalogKeysList.get(i).getLocalizedLabel()));
		}

		// With no categories, the adapter is cleared and no tab exists to select.
		if (mCatalogKeysList.size() == 0) {
			this.mGridView.setAdapter(null);
		}

		// The listener is replaced on each call. A selection stores the tab index in mCurrentTab
		// and gives gridIssues a new adapter holding that category's items sorted by release date.
		mCategoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mCurrentTab = tab.getPosition();
				List<ICatalogItem> items = mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab).getId());
				Collections.sort(items, FragmentKiosk.this.mReleaseDateComparator);
				XRLog.d("Tablet - getCategorizedItems(" + mCatalogKeysList.get(mCurrentTab).getId() + ") - "
						+ mCatalogKeysList.get(mCurrentTab).getLocalizedLabel() + " - issues :" + items);
				IssueGridAdapter adapter = new IssueGridAdapter(
						getActivity(),
						new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab)
								.getId()) == null ? new ArrayList<ICatalogItem>() : items);
				gridIssues.setAdapter(adapter);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	protected void populateSmartphoneLayout() {
		XRLog.d("populateSmartphoneLayout mCatalogKeysList.size(): " + mCatalogKeysList.size());
		// ArrayAdapter writes each VPPanel's toString() into the category_label view of the item
		// layout.
		ArrayAdapter<VPPanel> dataAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.newsstand_category_spinner_item, R.id.category_label, mCatalogKeysList);

		mCategorySpinner.setAdapter(dataAdapter);

		if (mCatalogKeysList.size() == 0) {
			this.mGridView.setAdapter(null);
		}

		// Does the same as the tablet tab listener, but takes the spinner position as the category
		// index.
		mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View adapterView, int position, long arg3) {
				mCurrentTab = position;
				List<ICatalogItem> items = mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab).getId());
				Collections.sort(items, FragmentKiosk.this.mReleaseDateComparator);
				XRLog.d("Smartphone - getCategorizedItems(" + mCatalogKeysList.get(mCurrentTab).getId() + ") - "
						+ mCatalogKeysList.get(mCurrentTab).getLocalizedLabel() + " - issues :" + items);
				IssueGridAdapter adapter = new IssueGridAdapter(
						getActivity(),
						new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList.get(mCurrentTab)
								.getId()) == null ? new ArrayList<ICatalogItem>() : items);
				gridIssues.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	// Data manipulation
	// ---------------------------------------------------------------------------------------------------------------

	private void buildData() {
		// Fills the shared category state that initLayout and populateLayout read; onCreateView
		// and onRefreshCatalogComplete call it.
		mItemsMap = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskIssues(mAppId);

		mCategorizedItems = getCategorizedItems();
		mCatalogKeysList = new ArrayList<>(VPApplication.getInstance().getCatalogManager().getCatalog()
				.getKioskPanels());

		// Remove catalog keys list that contains no element
		for (VPPanel key : new ArrayList<>(mCatalogKeysList)) {
			// A panel is dropped when the map has no list for its id or the list is empty, so
			// every remaining panel maps to a non-empty list.
			if (mCategorizedItems.get(key.getId()) == null || mCategorizedItems.get(key.getId()).size() == 0) {
				mCatalogKeysList.remove(key);
			}
		}

		XRLog.d("Data builded! mCatalogKeysList " + mCatalogKeysList);
	}

	@Override
	protected void onRefreshCatalogComplete() {
		super.onRefreshCatalogComplete();
		buildData();
		// The category chooser header follows the rule of initLayout for the new categories. Once
		// added it stays in the grid and is hidden instead.
		View categoryHeader = mIsTablet ? mTabLayout : mCategorySpinnerLayout;
		// A null parent means the header was never attached, which prevents adding it twice when
		// categories grow back past one.
		if (mCatalogKeysList.size() > 1 && categoryHeader.getParent() == null) {
			gridIssues.addSecondaryHeaderView(categoryHeader);
		}
		// Once attached the header is never removed; it is hidden when one category or none
		// remains.
		categoryHeader.setVisibility(mCatalogKeysList.size() > 1 ? View.VISIBLE : View.GONE);
		populateLayout();
	}


	@Override
	public void onResume() {
		super.onResume();

		// Assumes the host activity is a VPBaseNewsstandActivity; any other host makes this cast
		// throw.
		ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setLogo(R.drawable.logo_newsstand_top);
			actionBar.setTitle("");
		}

		// Re-syncs visible cells with current item state each time the fragment resumes.
		refreshGridItems();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void refreshGridItems() {
		// Only the grid's visible children are visited; a child that is not an AbstractIssueView
		// is logged and skipped.
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			LinearLayout v = (LinearLayout) mGridView.getChildAt(i);
			v.refreshDrawableState();
			try {
				AbstractIssueView vv = (AbstractIssueView) v;
				vv.refreshItemState();
			} catch (ClassCastException e) {
				XRLog.e("ClassCastException");
			}
		}
	}

	/**
	 * Linear scan of the visible cells comparing Long ids. It returns null when the issue is
	 * scrolled off or not in the shown category, and every caller checks for null.
	 */
	private AbstractIssueView getIssueViewFromGrid(Long issueId) {
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View vv = (View) mGridView.getChildAt(i);
			if (vv instanceof AbstractIssueView) {
				AbstractIssueView v = (AbstractIssueView) vv;
				if (v.getItem().getId().compareTo(issueId) == 0) {
					return v;
				}
			}
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The banner is re-inflated so it picks up resources for the new configuration.
		bannerContainer.removeView(bannerLayout);
		bannerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_kiosk_new_banner, null);
		bannerContainer.addView(bannerLayout);

		// The column count is recomputed here because the grid was built in code and keeps its old
		// value otherwise.
		if (gridIssues != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
			} else {
				mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment_kiosk_actionbar_menu, menu);
		// The search entry is added in code only when the configuration enables it; it has no item
		// id, so its own click listener handles it rather than onOptionsItemSelected.
		if (VPConfiguration.getInstance().isSearchKioskEnabled()) {
			MenuItem item = menu.add(getActivity().getResources().getString(R.string.menu_search));
			item.setIcon(R.drawable.ic_kiosk_search);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					searchIssues();
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the refresh action is handled here; every other item goes to the superclass.
		if (id == R.id.action_refresh_newsstand) {
			refreshNewsstand();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void searchIssues() {
		Intent i = new Intent(getActivity(), KioskSearchActivity.class);
		startActivity(i);
	}

	/**
	 * Protected hook supplying the category-to-issues map that buildData stores.
	 */
	protected Map<String, List<ICatalogItem>> getCategorizedItems() {
		return VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCategorizedItems();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.MAGAZINE_CATALOG;
	}

	@Override
	public String getName() {
		return FragmentKiosk.class.getSimpleName();
	}

	// Issue handling for download
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	protected void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadPaused(appId, issueId, downloadingPreview);

		// Each download callback runs the superclass handler first, then refreshes only the
		// matching visible cell, if any.
		AbstractIssueView v = getIssueViewFromGrid(issueId);
		if (v != null) {
			v.refreshDrawableState();
			v.refreshItemState();
		}
	}

	@Override
	protected void onIssueDownloadProgressChange(int progress, String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadProgressChange(progress, appId, issueId, downloadingPreview);
		AbstractIssueView v = getIssueViewFromGrid(issueId);
		if (v != null) {
			v.refreshItemState();
			v.setProgress(progress);
		}
	}

	@Override
	protected void onIssueDownloadStart(String appId, Long issueId, boolean downloadingPreview) {
		super.onIssueDownloadStart(appId, issueId, downloadingPreview);

		// A preview download shows a wait dialog instead of updating a cell;
		// onIssueDownloadResultChange or the preview fetch in onIssueReadable dismisses it.
		if (downloadingPreview) {
			showWaitDialog();
		} else {
			AbstractIssueView v = getIssueViewFromGrid(issueId);
			if (v != null) {
				v.refreshItemState();
				v.refreshDrawableState();
			}
		}
	}

	@Override
	protected void onIssueDownloadResultChange(String appId, Long issueId, IssueDownloadResult result,
											   boolean downloadingPreview) {
		// Preview results close the wait dialog, full downloads refresh the cell, and in both
		// cases the activity is then given the result.
		if (downloadingPreview) {
			dismissWaitDialog();
		} else {
			AbstractIssueView v = getIssueViewFromGrid(issueId);
			if (v != null) {
				v.refreshItemState();
				v.refreshDrawableState();
			}
		}

		((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
	}

	@Override
	protected void onIssueReadable(String appId, Long issueId, boolean preview) {
		super.onIssueReadable(appId, issueId, preview);

		// A readable preview is fetched first, then opened in the preview reader, and only then is
		// the wait dialog closed.
		if (preview) {
			final ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
					.getIssueForId(appId, issueId);
			VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
				@Override
				public void onFetchComplete(IIssue issue) {
					VPApplication.getInstance().getIssueActionsController().readPreview(getActivity(), appId, item);
					dismissWaitDialog();
				}
			});
		} else {
			AbstractIssueView v = getIssueViewFromGrid(issueId);
			if (v != null) {
				v.refreshDrawableState();
			}
		}
	}

	@Override
	protected void onIssuePurchased(String purchasedSku) {
		super.onIssuePurchased(purchasedSku);

		// A purchase reports only a SKU, which cannot be matched to one cell, so every visible
		// issue cell is refreshed.
		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View vv = mGridView.getChildAt(i);
			if (vv instanceof AbstractIssueView) {
				AbstractIssueView v = (AbstractIssueView) vv;
				v.refreshDrawableState();
				v.refreshItemState();
			}
		}
	}

	/**
	 * Carousel page view that shows an issue's small cover image.
	 */
	private class CarouselIssueView extends VPCarouselItemView<ICatalogItem> {
		private ImageLoader imageLoader = ImageLoader.getInstance();

		public CarouselIssueView(Context context) {
			super(context);
			init(context);
		}

		public CarouselIssueView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		@Override
		protected void init(Context context) {
			inflate(context, R.layout.view_carousel_issue, this);
		}

		@Override
		public void setItem(ICatalogItem item, float setScaleBothValue) {
			// Covers are cached on disk and decoded as RGB_565, which uses 2 bytes per pixel
			// instead of the 4 of ARGB_8888.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// A null item leaves the cover untouched, but the scale is still applied.
			if (item != null) {
				imageLoader
						.displayImage(item.getCoverSmallUrl(), (ImageView) findViewById(R.id.view_carousel_cover),
								options);
			}

			setScaleBoth(setScaleBothValue);
		}
	}

	/**
	 * Carousel adapter that builds CarouselIssueView pages and keeps the blurred background and
	 * title labels in step with the selected page.
	 */
	private class VPCarouselIssuesAdapter extends VPCarouselAdapter<ICatalogItem> {

		public VPCarouselIssuesAdapter(Context context, VPCarousel carousel, List<ICatalogItem> items) {
			super(context, carousel, items);
		}

		@Override
		protected VPCarouselItemView<ICatalogItem> getNewItemView(Context context) {
			return new CarouselIssueView(context);
		}

		/**
		 * On each page change the background is blurred from the selected cover, and the magazine
		 * name and issue label are shown.
		 */
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);

			String coverUrl = getItem(position).getCoverSmallUrl();
			applyBlurEffect(coverUrl);

			carouselMagazineName.setText(getItem(position).getMagazineName());
			carouselMagazineLabel.setText(getItem(position).getLabel());
		}

		/**
		 * A tap on a carousel item opens its monohead with the configured app id.
		 */
		@Override
		protected void onCarouselItemViewAction(VPCarouselItemView<ICatalogItem> item, int realPosition) {
			ICatalogItem catalogItem = getItem(realPosition);

			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			mActions.showMonohead(null, appId, catalogItem, null);
		}
	}
}
