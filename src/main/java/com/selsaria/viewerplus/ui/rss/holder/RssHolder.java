/*
 * Binds one row of an RSS list and opens a details dialog when the row is tapped. The constructor
 * finds the image, title, description and date views and registers the holder as the row's click
 * listener. onClick uses the holder's current adapter position as an index into the shared item
 * list, so that list must stay aligned with what the adapter shows.
 */
package com.selsaria.viewerplus.ui.rss.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.ui.rss.VPRssItemDetailsDialog;

import java.util.ArrayList;

public class RssHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    public ImageView imgRss;
    public TextView titleRss;
    public TextView dateRss;
    public TextView descriptionRss;

    /**
     * Held by reference, not copied, and indexed by adapter position in onClick, so it must be the
     * same list the adapter binds from.
     */
    private ArrayList<RssItem> rssItems;
    private Context context;

    public RssHolder(Context context, View itemView, ArrayList<RssItem> rssItems) {
        super(itemView);
        this.rssItems = rssItems;
        itemView.setOnClickListener(this);
        this.context = context;
        imgRss = (ImageView) itemView.findViewById(R.id.rss_item_image);
        titleRss = (TextView) itemView.findViewById(R.id.rss_item_title);
        descriptionRss = (TextView) itemView.findViewById(R.id.rss_item_description);
        dateRss = (TextView) itemView.findViewById(R.id.rss_item_date);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // A holder that has been removed or is waiting for a layout pass reports NO_POSITION (-1);
        // returning here keeps rssItems.get(-1) from throwing.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The translucent, title-less theme makes the details dialog overlay the list instead of
        // showing as a framed window.
        VPRssItemDetailsDialog Rssdialog = new VPRssItemDetailsDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        Rssdialog.setItem(rssItems.get(position));
        Rssdialog.show();
    }
}
