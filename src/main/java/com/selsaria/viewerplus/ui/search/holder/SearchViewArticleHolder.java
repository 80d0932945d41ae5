/*
 * Looks up the result row's views once, by id, and exposes them as public fields so binding code
 * can fill them directly.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

/**
 * Holder of an article found by the search: section heading, title, author, teaser.
 */
public class SearchViewArticleHolder extends RecyclerView.ViewHolder {
    public TextView section;
    public TextView title;
    public TextView author;
    public TextView teaser;
    public View separator;
    public LinearLayout container;

    /**
     * Each cast throws ClassCastException if the layout gives that id a view of another type.
     */
    public SearchViewArticleHolder(Context context, View v) {
        super(v);
        section = (TextView) v.findViewById(R.id.search_result_section);
        title = (TextView) v.findViewById(R.id.search_result_title);
        author = (TextView) v.findViewById(R.id.search_result_author);
        teaser = (TextView) v.findViewById(R.id.search_result_teaser);
        separator = v.findViewById(R.id.search_result_separator);
        container = (LinearLayout) v.findViewById(R.id.search_result_container);
    }
}
