/*
 * Filters a fixed list of catalog issues by label for the search grid. The constructor keeps the
 * full list and starts with a copy of it as the visible list. performSearch replaces the visible
 * list with case-insensitive substring matches, and clearResults restores a fresh copy of the full
 * list. Each change is followed by notifyDataSetChanged.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.content.Context;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridExtendedAdapter;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.List;

public class IssueSearchResultAdapter extends IssueGridExtendedAdapter {

    private List<ICatalogItem> mItems;
    /**
     * Always a separate list from mItems (a copy, or a new list from onFilterIssues), so clearing
     * it never empties the source issues.
     */
    private List<ICatalogItem> mFilteredItems;

    public IssueSearchResultAdapter(Context context, int textViewResourceId,
            List<ICatalogItem> items) {
        super(context, textViewResourceId, items);
        mItems = items;
        mFilteredItems = new ArrayList<ICatalogItem>(items);
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    @Override
    public ICatalogItem getItem(int position) {
        // Wraps positions beyond the visible list; for example, with 5 items, position 7 returns
        // index 2.
        position = position % mFilteredItems.size();
        return mFilteredItems.get(position);
    }

    public void performSearch(String queryString) {
        XRLog.v("performSearch: %s", queryString);
        mFilteredItems.clear();
        mFilteredItems = onFilterIssues(mItems, queryString);
        notifyDataSetChanged();
    }

    /**
     * Returns the list of items containing the query string
     */
    protected List<ICatalogItem> onFilterIssues(List<ICatalogItem> items, String queryString) {
        XRLog.v("onFilterIssues by: %s", queryString);
        List<ICatalogItem> filtered = new ArrayList<ICatalogItem>();

        for (ICatalogItem item : items) {
            XRLog.v("issue label: "+item.getLabel());
            // Both sides are lower-cased with the default locale, so the query "ring" matches the
            // label "Spring Edition", and an empty query matches every item.
            if (item.getLabel().toLowerCase().contains(queryString.toLowerCase())) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    public void clearResults() {
        mFilteredItems.clear();
        mFilteredItems = new ArrayList<ICatalogItem>(mItems);
        notifyDataSetChanged();
    }
}
