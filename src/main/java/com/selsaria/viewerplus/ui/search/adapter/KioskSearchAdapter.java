/*
 * Shows catalog items as issue cards in a RecyclerView, one view_issue_card_view per item in list
 * order. It keeps the caller's list reference without copying it, so later changes to that list
 * appear only once the adapter is notified.
 */
package com.selsaria.viewerplus.ui.search.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.search.holder.KioskSearchHolder;

import java.util.List;

public class KioskSearchAdapter extends RecyclerView.Adapter<KioskSearchHolder> {
    private List<ICatalogItem> uniqueIssuesGrid;

    public KioskSearchAdapter(List<ICatalogItem> uniqueIssuesGrid) {
        this.uniqueIssuesGrid = uniqueIssuesGrid;
    }


    @Override
    public KioskSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_issue_card_view, parent, false);
        KioskSearchHolder holder = new KioskSearchHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(KioskSearchHolder holder, int position) {
        ICatalogItem item = uniqueIssuesGrid.get(position);
        // Every bind fully sets the card's item, because holders are recycled across positions.
        holder.issueCardView.setItem(null, item);
    }

    @Override
    public int getItemCount() {
        return uniqueIssuesGrid.size();
    }
}
