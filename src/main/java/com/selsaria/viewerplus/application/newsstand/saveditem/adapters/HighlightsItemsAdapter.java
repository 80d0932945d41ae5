/*
 * Shows each catalog item as a SavedItemsViewGroup row listing its highlighted items. getView
 * reuses the recycled row when one is passed in. It reads the highlights for the item's id from
 * the application's catalog on every bind and hands them to the row with the item's magazine name
 * and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class HighlightsItemsAdapter extends ArrayAdapter<ICatalogItem> {
	private static final VPApplication mApplication = VPApplication.getInstance();

	private List<ICatalogItem> objects;

	public HighlightsItemsAdapter(Context context, int textViewResourceId,
								  List<ICatalogItem> objects) {
		super(context, textViewResourceId, objects);
		
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SavedItemsViewGroup vg;
		if (convertView == null) {
			vg = new SavedItemsViewGroup(
					parent.getContext());
		} else {
			// The cast assumes every recycled row was built by this adapter; a view of another
			// type would throw ClassCastException.
			vg = (SavedItemsViewGroup) convertView;
		}
		
		// Highlights are looked up per item id at bind time, so scrolling a row back into view
		// shows the current highlights.
		List<IHighlightedItem> highlightedPages = mApplication.getCatalogManager().getCatalog().getHighlightedItems(getItem(position).getId());
		
		vg.setHighlightsItems(getItem(position).getMagazineName(), getItem(position).getLabel(), highlightedPages);
		return vg;
	}
}
