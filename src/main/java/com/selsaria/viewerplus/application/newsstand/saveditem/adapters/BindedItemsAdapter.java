/*
 * Shows each catalog item as a SavedItemsViewGroup row listing the pages and articles bound to it.
 * getView reuses the recycled row when the list passes one in. It then asks the application's
 * catalog for the bound pages and articles of the item's id and merges them into one list. It
 * hands that list to the row with the item's magazine name and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;

import java.util.ArrayList;
import java.util.List;

public class BindedItemsAdapter extends ArrayAdapter<ICatalogItem> {
	private List<ICatalogItem> objects;

	private static final VPApplication mApplication = VPApplication.getInstance();

	public BindedItemsAdapter(Context context, int textViewResourceId,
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
			// The cast assumes every recycled row was built by this adapter; a recycled view of
			// another type would throw ClassCastException.
			vg = (SavedItemsViewGroup) convertView;
		}
		List<ISavedItem> items = new ArrayList<ISavedItem>();
		
		// The catalog is queried on every bind, so a row shows the bindings as they stand when it
		// is drawn, not when the adapter was made.
		List<IPage> pages = mApplication.getCatalogManager().getCatalog().getBindedPages(getItem(position).getId());
		List<IArticle> articles = mApplication.getCatalogManager().getCatalog().getBindedArticles(getItem(position).getId());
		
		// Pages are added before articles, so the row receives all pages first and then all
		// articles.
		items.addAll(pages);
		items.addAll(articles);
		
		vg.setBindedItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);
		return vg;
	}
}
