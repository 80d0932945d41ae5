/*
 * Supplies issue card views to a grid from a list of catalog items. When the grid hands back a
 * recycled view it is reused; otherwise a new card is built through the overridable
 * instantiateIssueView factory. Each card is then bound to the item at its position. Lookup by
 * position wraps around the list size, while the count reports the plain list size.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Adapter for main grid view
 *
 */
public class IssueGridAdapter extends ArrayAdapter<ICatalogItem> {

    /**
     * Holds the list given to the constructor; getCount and getItem read it directly.
     */
    private List<ICatalogItem> mItemList;

    public IssueGridAdapter(Context context, int textViewResourceId, List<ICatalogItem> items) {
        super(context, textViewResourceId, items);

        this.mItemList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IssueCardView item;
        // A null convertView means there is no recycled view to reuse. The cast below assumes the
        // grid only recycles cards this adapter created.
        if (convertView == null) {
            item = instantiateIssueView(parent.getContext());
            item.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            item = (IssueCardView) convertView;
        }
        // The app id is passed as null, so the card looks up the issue state with a null app id.
        item.setItem(null, this.getItem(position));
        return item;
    }

    /**
     * Return the count of items in the item list.
     */
    @Override
    public int getCount() {
        int dimension = mItemList.size();

        return dimension;
    }

    /**
     * Return a single item Object from itemList, using modular arithmetic on position value.
     */
    @Override
    public ICatalogItem getItem(int position) {
        // Wraps the position onto the list, so with 5 items position 7 maps to index 2. With an
        // empty list the modulo divides by zero and throws.
        int realPosition = position % mItemList.size();
        return mItemList.get(realPosition);
    }

    /**
     * Factory hook that subclasses override to change the card type; getView calls it only when
     * nothing is recycled.
     */
    protected IssueCardView instantiateIssueView(Context context) {
        return new IssueCardView(context);
    }
}
