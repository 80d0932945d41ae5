/*
 * Notes variant of the saved-items screen. It loads the catalog's annotated issues into the
 * inherited issueMap and displays them with NotesItemsAdapter. It supplies the notes empty-state
 * resources, the title and the NOTES section to the shared base class.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.NotesItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedNotes extends FragmentBaseSavedItems {

    @Override
    public void onResume() {
        // The title comes from the tray_notes string and is set before the base class's onResume,
        // so the bar is already configured when that code runs.
        setupActionBar(getResources().getString(R.string.tray_notes),R.drawable.transparent_bg_resource);
        super.onResume();
    }

    @Override
    public void populateIssueMap() {
        issueMap = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getAnnotatedIssues();
        // Logs the entire map, through string concatenation, at debug level.
        XRLog.d("issueMap :"+issueMap);
    }

    @Override
    protected void setupNoContentResources() {
        icon.setImageResource(R.drawable.icon_nocontent_notes);
        label.setText(R.string.no_content_note_text);
        description.setText(R.string.no_content_note_label);
    }

    @Override
    protected ArrayAdapter<?> createAdapter(int resourceID, List<ICatalogItem> items) {
        return new NotesItemsAdapter(getActivity(), resourceID, items);
    }

    @Override
    public String getName() {
        return FragmentSavedNotes.class.getSimpleName();
    }


    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.NOTES;
    }

}
