/*
 * Shows the saved-items screen for bookmarked pages. It fills the inherited issueMap from the
 * catalog's bookmarked issues and lists them through BookmarkItemsAdapter. It also supplies the
 * empty-state icon and texts, plus the section identity used by the shared saved-items base class.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.BookmarkItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedBookmarks extends FragmentBaseSavedItems {

    @Override
    public void onResume() {
        // The title and transparent background are applied on every resume, before the base
        // class's own onResume runs.
        setupActionBar(getResources().getString(R.string.bookmarked_pages_title),R.drawable.transparent_bg_resource);
        super.onResume();
    }

    @Override
    public void populateIssueMap() {
        // Re-reads the bookmarked issues from the application-wide catalog on each call; nothing
        // is cached in this class.
        issueMap = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getBookmarkedIssues();
    }

    @Override
    protected void setupNoContentResources() {
        icon.setImageResource(R.drawable.icon_nocontent_bookmark);
        label.setText(R.string.no_content_bookmark_text);
        description.setText(R.string.no_content_bookmark_label);
    }

    @Override
    protected ArrayAdapter<?> createAdapter(int resourceID, List<ICatalogItem> items) {
        return new BookmarkItemsAdapter(getActivity(), resourceID, items);

    }

    @Override
    public String getName() {
        return FragmentSavedBookmarks.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
       return VPAppSection.BOOKMARKS;
    }

}
