/*
 * Holds the views of one summary row, looked up once from the inflated item view so the adapter
 * can bind without further lookups. section and containerSection form the heading block that the
 * adapter shows only on a section's first row, with separator above it.
 */
package com.selsaria.viewerplus.ui.summary.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class SummaryViewHolder extends RecyclerView.ViewHolder {
    public TypefacedTextView section;
    public TypefacedTextView title;
    public TypefacedTextView author;
    public TypefacedTextView teaser;
    /**
     * Wraps the section heading and is hidden as a whole on rows that do not start a section.
     */
    public LinearLayout containerSection;
    public View separator;

    public SummaryViewHolder(View itemView) {
        super(itemView);
        section = (TypefacedTextView)itemView.findViewById(R.id.summary_item_section);
        title = (TypefacedTextView)itemView.findViewById(R.id.summary_item_title);
        author = (TypefacedTextView)itemView.findViewById(R.id.summary_item_author);
        teaser = (TypefacedTextView)itemView.findViewById(R.id.summary_item_teaser);
        containerSection = (LinearLayout) itemView.findViewById(R.id.container_summary_item_section);
        separator = (View)itemView.findViewById(R.id.separator);
    }
}
