/*
 * Binder screen, where each tab lists the catalog items that have pages or articles bound to them,
 * grouped by the keys of the map the catalog returns. onResume sets the action bar and then calls
 * the base onResume, which reloads the map through populateIssueMap and rebuilds the list, tabs
 * and no-content panel. Rows are drawn by BindedItemsAdapter.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.BindedItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedBinders extends FragmentBaseSavedItems {

	@Override
	public void onResume() {
		// The action bar is set before the base onResume so the title and logo are in place when
		// the list is rebuilt.
		setupActionBar(this.getResources().getString(R.string.binded_pages_title), R.drawable.transparent_bg_resource);

		super.onResume();
	}

    /**
     * The base calls this at view creation and on every resume, so the tabs follow the catalog's
     * current binder data.
     */
    @Override
    public void populateIssueMap() {
        issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues();
    }

    @Override
	protected void setupNoContentResources() {
		icon.setImageResource(R.drawable.icon_nocontent_binder);
		label.setText(R.string.no_content_binder_text);
		description.setText(R.string.no_content_binder_label);
	}
	
	@Override
	protected ArrayAdapter<?> createAdapter(int id, List<ICatalogItem> list) {
		// The list is passed on as given; initTabs substitutes an empty list when a tab's key has
		// no entry.
		return new BindedItemsAdapter(getActivity(),id, list);
	}

    @Override
    public String getName() {
        return FragmentSavedBinders.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.BINDER;
    }
}
