/*
 * Looks up the page result row's views once, by id, and keeps them as public fields for binding
 * code.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

/**
 * Holder of a page found by the search: pages header, page number and page thumbnail.
 */
public class SearchViewPageHolder extends RecyclerView.ViewHolder {
    public View header;
    public View separator;
    public View container;
    public TextView page;
    public ImageView cover;

    /**
     * A cast fails with ClassCastException if the layout uses another view type for that id.
     */
    public SearchViewPageHolder(Context context, View v) {
        super(v);
        header = v.findViewById(R.id.search_result_header);
        separator = v.findViewById(R.id.search_result_separator);
        container = v.findViewById(R.id.search_result_container);
        page = (TextView) v.findViewById(R.id.search_result_page);
        cover = (ImageView) v.findViewById(R.id.search_result_cover);
    }
}
