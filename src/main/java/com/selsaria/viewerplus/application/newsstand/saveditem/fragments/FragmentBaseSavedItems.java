/*
 * Base screen for saved items, made of a tab bar with one tab per key of issueMap, a list showing
 * the items under the selected tab's key, and a no-content panel for an empty map. onCreateView
 * finds the views and then calls populateIssueMap, setupTabs and setupNoContentItems in that
 * order, since the tabs and the panel are built from the map. onResume reloads the map, rebinds
 * the list and rebuilds the panel, tabs and bar. Subclasses supply the map, the adapter and the
 * panel's icon and texts through the protected hooks, which here do nothing or return an empty
 * adapter.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBaseSavedItems extends VPFragment {

	protected ImageView icon;
	protected TypefacedTextView label;
	protected TypefacedTextView description;

	protected LinearLayout containerNoContentItems;
	/**
	 * Maps a tab key to the catalog items listed under it; it must be assigned by populateIssueMap
	 * before getTabs or initNoContentItems read it.
	 */
	protected Map<String, List<ICatalogItem>> issueMap;

	protected ListView issueListView;
	

	protected TabLayout categoryBar;
	
	/**
	 * Position of the tab whose list is shown; it is kept across rebuilds and clamped to the
	 * current tab count before use.
	 */
	protected int lastTabSelected = 0;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Retaining the instance keeps issueMap and lastTabSelected across configuration changes
		// such as rotation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_base_saved_items, container, false);

		issueListView = (ListView) v.findViewById(R.id.saved_items_list);
		
		icon = (ImageView) v.findViewById(R.id.saved_items_no_content_image);
		label = (TypefacedTextView) v.findViewById(R.id.saved_items_no_content_label);
		description = (TypefacedTextView) v.findViewById(R.id.saved_items_no_content_description);

		containerNoContentItems = (LinearLayout) v.findViewById(R.id.container_no_content_items);

		categoryBar = (TabLayout) v.findViewById(R.id.container_tab_layout);
		
		populateIssueMap();
		
		setupTabs();

		setupNoContentItems();
		
		return v;
	}
	
	
	/**
	 * Hook for subclasses to assign issueMap; it runs before the tabs and the no-content panel are
	 * set up, and both of those read the map.
	 */
	protected void populateIssueMap(){
		
	}

	/**
	 * The subtitle is cleared so a subtitle left by an earlier screen does not remain under the
	 * new title.
	 */
	protected void setupActionBar(String title, int imgResId){
		XRLog.d("setupActionBar - title: "+title + " imgResId: "+imgResId);

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		if(actionBar != null){
			actionBar.setTitle(title);
			actionBar.setLogo(imgResId);
			actionBar.setSubtitle(null);
		}
	}


	protected void setupTabs(){
		initTabs();
	}

	/**
	 * Rebuilds the tabs from getTabs and binds the list for lastTabSelected. The listener swaps in
	 * a new adapter for the picked tab's key and falls back to an empty list when that key has no
	 * entry. With no tabs, only setupCategoryBar runs.
	 */
	protected void initTabs(){
		final List<VPTab> tabList = getTabs();
		
		//Add categories
		if(tabList.size() > 0){
			// Old tabs are removed first, so repeated calls from onResume or later refreshes do
			// not stack duplicate tabs.
			categoryBar.removeAllTabs();
			for(int index = 0; index < tabList.size(); index++){
				categoryBar.addTab(categoryBar.newTab().setText(tabList.get(index).getText()));
			}

			categoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					XRLog.d("issueListView "+issueListView
							+ "issueMap - "+issueMap
							+ " tablist " + tabList.get(tab.getPosition()));


					List<ICatalogItem> list = issueMap.get(tabList.get(tab.getPosition()).getTag());

					issueListView.setAdapter(createAdapter(0, (list != null)
																	? list
																	: new ArrayList<ICatalogItem>()));

					// The position is remembered so the next rebuild or resume reopens the same
					// tab.
					lastTabSelected = tab.getPosition();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {}
			});

			// Example: if lastTabSelected is 4 from an earlier, larger map and there are now 3
			// tabs, min(4, 2) gives 2.
			lastTabSelected = Math.min(lastTabSelected, tabList.size() - 1);
			List<ICatalogItem> list = issueMap.get(tabList.get(lastTabSelected).getTag());

			issueListView.setAdapter(createAdapter(0,
					(list != null) ? list
								   : new ArrayList<ICatalogItem>()));
		}else{
			setupCategoryBar();
		}
		
	}

	protected void setupNoContentItems(){
		initNoContentItems();
	}

	/**
	 * Hides the no-content panel when the map has entries; otherwise it fills the panel's icon and
	 * texts first and then shows it.
	 */
	protected void initNoContentItems(){
		if(issueMap.size() > 0){
			containerNoContentItems.setVisibility(View.GONE);
		}else{
			setupNoContentResources();
			containerNoContentItems.setVisibility(View.VISIBLE);
		}
	}

	protected void setupNoContentResources(){
	}

	protected void setupCategoryBar(){
		hideCategoryBar();
	}

	/**
	 * Hides the bar when there is at most one tab, since a single tab offers no choice; this
	 * method never makes the bar visible again.
	 */
	protected void hideCategoryBar(){
		if(getTabs().size() <= 1){
            categoryBar.setVisibility(View.GONE);
        }
	}

	/**
	 * The default ignores the list and yields an empty adapter; subclasses override it to draw
	 * their rows.
	 */
	protected ArrayAdapter<?> createAdapter(int id, List<ICatalogItem> list){
		return new ArrayAdapter<>(getActivity(),0);
	}
	
	/**
	 * Builds one tab per map key, with the key as both text and tag. Tab order follows the map's
	 * key iteration order, so the position in lastTabSelected depends on the map type supplied.
	 */
	protected List<VPTab> getTabs(){
		List<VPTab> tabs = new ArrayList<>();
		
		for(String key : issueMap.keySet()){
			tabs.add(new VPTab(key, key));
		}
		
		return tabs;
	}
	
	@Override
	public String getName() {
		return FragmentBaseSavedItems.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.UNKNOW;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		populateIssueMap();

		// A new TextView has no id, so the adapter receives View.NO_ID as its resource id. An
		// empty map gets an empty adapter.
		if(issueMap != null && issueMap.size() == 0){
			issueListView.setAdapter(createAdapter(new TextView(this.getView().getContext()).getId(),
												   new ArrayList<ICatalogItem>()));
		}else if(issueMap != null){
			
			// Example: with a map of 2 keys and lastTabSelected 3, the index becomes 1, the last
			// tab.
			lastTabSelected = lastTabSelected >= issueMap.size() ? issueMap.size()-1 : lastTabSelected;

			issueListView.setAdapter(
					createAdapter(new TextView(this.getView().getContext()).getId(), issueMap.get(getTabs().get(lastTabSelected).getTag())));
			
		}
		
		// Panel, tabs and bar are rebuilt after the list is bound, so they match the map just
		// reloaded; subclasses may turn any of these hooks into no-ops.
		setupNoContentResources();
		setupNoContentItems();
		setupTabs();
		setupCategoryBar();
		
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}
	
	
}
