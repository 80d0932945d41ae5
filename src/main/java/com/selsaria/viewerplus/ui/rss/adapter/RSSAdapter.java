/*
 * Binds a list of RSS items to card views in a RecyclerView. Each card shows an optional image, a
 * title, a short description and the publication date, with line limits that depend on whether an
 * image is present. The adapter keeps the list it was given and hands that same list and the
 * context to each RssHolder it creates.
 */
package com.selsaria.viewerplus.ui.rss.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.rss.holder.RssHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RSSAdapter extends RecyclerView.Adapter<RssHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy; getItemCount and binding read it directly.
     */
    private ArrayList<RssItem> rssItems;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Display format for publication dates, the same pattern the details dialog uses.
     */
    private static SimpleDateFormat OUT_FORMATTER = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public RSSAdapter(Context context, ArrayList<RssItem> rssItems) {
        this.context = context;
        this.rssItems = rssItems;
    }

    @Override
    public RssHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_rss_item, viewGroup, false);
        // Each holder receives the full list and the context, not just one item.
        RssHolder rssHolder = new RssHolder(context, layoutView, rssItems);
        return rssHolder;
    }

    @Override
    public void onBindViewHolder(RssHolder viewHolder, int position) {
        String image;
        if(rssItems.get(position).getEnclosure() != null) {
            image = rssItems.get(position).getEnclosure();
        }
        else {
            image = rssItems.get(position).getImage();
        }

        // The previous image is cleared first because a recycled holder would otherwise show the
        // last item's picture while the new one loads, or when this item has none.
        viewHolder.imgRss.setImageResource(R.drawable.transparent_bg_resource);

        if (image != null && image.length() > 0) {
            // Unlike the dialog, list images are cached in memory and on disk and EXIF orientation
            // is applied; the options object is built anew on every bind.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

            imageLoader.displayImage(image, viewHolder.imgRss, options);
            viewHolder.imgRss.setVisibility(View.VISIBLE);
            // With an image the title is one line and the description 4 lines; without one the
            // title may take 3 lines and the description 8.
            viewHolder.titleRss.setPadding(0, 10, 0, 0);
            viewHolder.descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.descriptionRss.setMaxLines(4);
            viewHolder.titleRss.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.titleRss.setSingleLine(true);
        }
        else {
            viewHolder.descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.descriptionRss.setMaxLines(8);
            viewHolder.titleRss.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.titleRss.setSingleLine(false);
            viewHolder.titleRss.setMaxLines(3);
            viewHolder.imgRss.setVisibility(View.GONE);
        }

        if(rssItems.get(position).getTitle() != null) {
            // title could contain HTML tags like <b> ... </b> ...
            Spanned titleText = Html.fromHtml(rssItems.get(position).getTitle());
            viewHolder.titleRss.setText(titleText);
        }
        else {
            viewHolder.titleRss.setText("");
        }

        if(rssItems.get(position).getDescription() != null) {
            // description could contain HTML tags like <b> ... </b> ...
            String descriptionText = VPUtilities.getTextFromHtml(rssItems.get(position).getDescription());
            viewHolder.descriptionRss.setText(descriptionText);
        }
        else {
            viewHolder.descriptionRss.setText("");
        }

        if (rssItems.get(position).getPubDate() != null) {
            viewHolder.dateRss.setText(OUT_FORMATTER.format(rssItems.get(position).getPubDate()));
        } else {
            viewHolder.dateRss.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return rssItems.size();
    }
}
