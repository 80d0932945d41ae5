/*
 * Shows each catalog item as a SavedItemsViewGroup row listing the notes written on that issue.
 * getView reuses the recycled row when one is passed in. On each bind it reads the notes for the
 * item's id from the application's catalog and passes them to the row with the item's magazine
 * name and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class NotesItemsAdapter extends ArrayAdapter<ICatalogItem> {

	private static final VPApplication mApplication = VPApplication.getInstance();

	private List<ICatalogItem> objects;

	public NotesItemsAdapter(Context context, int textViewResourceId,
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

		// Notes are fetched again on every bind rather than held by the adapter.
		List<INote> notes = mApplication.getCatalogManager().getCatalog().getIssueNotes(getItem(position).getId());
		
		vg.setNotesItems(getItem(position).getMagazineName(), getItem(position).getLabel(), notes);
		
		return vg;
	}
	
	
}
