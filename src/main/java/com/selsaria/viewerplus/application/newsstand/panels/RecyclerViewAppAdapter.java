/*
 * Adapts a list of panel entries to a RecyclerView. Each row reuses the small issue layout, bound
 * through NewsstandAppHolder.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;

import java.util.List;

public class RecyclerViewAppAdapter extends VPNewsstandPanelAdapter<NewsstandAppHolder> {

    private List<VPPanelItem> panelItems;
    ViewGroup mViewGroup;
    private MainIssueView mainIssueView;

    public RecyclerViewAppAdapter(List<VPPanelItem> issues) {
        this.panelItems = issues;
    }

    /**
     * Overriding with an empty body means the inherited selection index is never changed through
     * this adapter.
     */
    @Override
    public void setSelection(int selection) {
        //do nothing
    }

    @Override
    public int getItemCount() {
        return panelItems.size();
    }

    /**
     * The int argument is ignored, so every row inflates the same layout; the parent is stored in
     * mViewGroup.
     */
    @Override
    public NewsstandAppHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        mViewGroup = viewGroup;

        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        View sView = mInflater.inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);

        return new NewsstandAppHolder(sView);
    }

    @Override
    public void onBindViewHolder(final NewsstandAppHolder holder, final int position) {
        final VPPanelItem item = getItem(position);

        holder.setItem(item);
    }

    public VPPanelItem getItem(int position) {
        // Uses List.get, so an index outside the list throws instead of returning null.
        return panelItems.get(position);
    }
}
