/*
 * Keeps all of the grid adapter's recycling, binding and position wrapping, and only changes the
 * card type. Its factory returns IssueCardViewExtendedMenu, so each newly created grid cell gets
 * the extended-menu card.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardViewExtendedMenu;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * An extended adapter to display extended cards view
 */
public class IssueGridExtendedAdapter extends IssueGridAdapter {

    public IssueGridExtendedAdapter(Context context, int textViewResourceId,
                                    List<ICatalogItem> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Called by the parent's getView only when no recycled view is available.
     */
    @Override
    protected IssueCardView instantiateIssueView(Context context) {
        return new IssueCardViewExtendedMenu(context);
    }
}
