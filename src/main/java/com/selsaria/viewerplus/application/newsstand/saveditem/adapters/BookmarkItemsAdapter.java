/*
 * Shows each catalog item as a SavedItemsViewGroup row listing the bookmarks saved for it. getView
 * reuses the recycled row when one is passed in. On each bind it looks up the bookmarks for the
 * item's id in the application's catalog and passes them to the row with the item's magazine name
 * and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class BookmarkItemsAdapter extends ArrayAdapter<ICatalogItem> {

	private static final VPApplication mApplication = VPApplication.getInstance();
	
	public BookmarkItemsAdapter(Context context, int textViewResourceId,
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
			// The cast assumes every recycled row came from this adapter; a view of another type
			// would throw ClassCastException.
			vg = (SavedItemsViewGroup) convertView;
		}
		
		// Bookmarks are fetched again each time the row is bound and are not cached in the
		// adapter.
		List<IBookmark> items = mApplication.getCatalogManager().getCatalog().getBookmarks(getItem(position).getId());
		
		vg.setBookmarksItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);
		return vg;
	}
}
