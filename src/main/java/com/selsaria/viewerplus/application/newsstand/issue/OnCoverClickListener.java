package com.selsaria.viewerplus.application.newsstand.issue;

import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * Click on the cover of a small issue view.
 */
public interface OnCoverClickListener {

    void onCoverClick(int position, IssueViewSmall view, ICatalogItem item, String price);
}
