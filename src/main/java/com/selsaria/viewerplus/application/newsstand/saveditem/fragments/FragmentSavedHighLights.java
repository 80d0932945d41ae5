/*
 * Highlighted-pages variant of the saved-items screen. It takes the catalog's highlighted issues
 * as the inherited issueMap and renders them with HighlightsItemsAdapter. It gives the shared base
 * class the marker empty-state artwork, the action bar title and the HIGHLIGHTS section.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.HighlightsItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedHighLights extends FragmentBaseSavedItems {

    @Override
    public void onResume() {
        setupActionBar(getResources().getString(R.string.highlighted_pages_title),R.drawable.transparent_bg_resource);
        super.onResume();
    }

    @Override
    public void populateIssueMap() {
        // Replaces the whole map with the catalog's current highlighted issues on every call.
        issueMap = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getHighlightedIssues();
    }

    @Override
    protected void setupNoContentResources() {
    	  icon.setImageResource(R.drawable.icon_nocontent_marker);
          label.setText(R.string.no_content_highlight_text);
          description.setText(R.string.no_content_highlight_label);
    }

    @Override
    protected ArrayAdapter<?> createAdapter(int resourceID, List<ICatalogItem> items) {
       // The resource ID chosen by the base class is passed straight to the adapter, together with
       // the hosting activity as its context.
       return new HighlightsItemsAdapter(getActivity(), resourceID, items);
    }

    @Override
    public String getName() {
        return FragmentSavedHighLights.class.getSimpleName();
    }


    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.HIGHLIGHTS;
    }

}
