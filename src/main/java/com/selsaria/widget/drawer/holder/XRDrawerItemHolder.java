/*
 * Holds the container, label and icon views of one drawer item row, found once when the holder is
 * built, so a RecyclerView adapter can rebind them without searching the layout each time.
 */
package com.selsaria.widget.drawer.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xrgraphics_lib.R;

public class XRDrawerItemHolder extends RecyclerView.ViewHolder {
    public LinearLayout container;
    public TextView textView;
    public ImageView imageView;

    /**
     * Each view is looked up by id in the inflated row; a cast throws ClassCastException if an id
     * names a view of another type.
     */
    public XRDrawerItemHolder(View itemView) {
        super(itemView);
        container = (LinearLayout) itemView.findViewById(R.id.container_drawer_item);
        textView = (TextView) itemView.findViewById(R.id.drawer_item_label);
        imageView = (ImageView) itemView.findViewById(R.id.drawer_item_icon);
    }
}
