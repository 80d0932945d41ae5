/*
 * Holds the container and label views of one drawer section header row, found once when the holder
 * is built, along with a Context that the caller supplies.
 */
package com.selsaria.widget.drawer.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xrgraphics_lib.R;

public class XRDrawerSectionHeaderHolder extends RecyclerView.ViewHolder {
    public Context context;
    public LinearLayout container;
    public TextView textView;

    /**
     * The context comes in as its own argument rather than being read from itemView; the inflated
     * row must carry both header ids for the lookups below to succeed.
     */
    public XRDrawerSectionHeaderHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        container = (LinearLayout) itemView.findViewById(R.id.container_drawer_section_header);
        textView = (TextView) itemView.findViewById(R.id.drawer_section_header_label);
    }
}
