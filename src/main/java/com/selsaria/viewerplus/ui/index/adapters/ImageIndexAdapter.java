/*
 * Each row is an ImageView built in code. Its width comes from the slider_page_width_port
 * dimension and it fills the list's height. Binding first shows the placeholder, then asks the
 * image loader for the page's raster file, which the file manager locates. Binding also sets a
 * click listener that broadcasts a go-to-page request with the current app id and the page's issue
 * id, id and position.
 */
package com.selsaria.viewerplus.ui.index.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

/**
 * Strip of page thumbnails of an index article; a tap takes the reader to that page.
 */
public class ImageIndexAdapter extends RecyclerView.Adapter<ImageIndexAdapter.PageViewHolder> {

    private List<IPage> mPages;

    public ImageIndexAdapter(List<IPage> pages) {
        mPages = pages;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        int width = (int) parent.getResources().getDimension(R.dimen.slider_page_width_port);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new PageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        final IPage page = mPages.get(position);
        String raster = VPApplication.getInstance().getFileManager()
                .getIssuePageRaster(page.getIssueId(), "30", page.getPosition()).getAbsolutePath();
        // The placeholder covers any image left from a recycled holder until the loader delivers
        // this page's raster.
        holder.imageView.setImageResource(R.drawable.issue_placeholder);
        ImageLoader.getInstance().displayImage("file://" + raster, holder.imageView);
        // The listener is set again on every bind and captures this position's page, so a recycled
        // row never sends its old page.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(v.getContext(),
                        VPApplication.getInstance().getIssueManager().getCurrentAppId(),
                        page.getIssueId(), page.getId(), page.getPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    /**
     * Keeps the row's ImageView so binding needs no view lookups.
     */
    static class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        PageViewHolder(ImageView view) {
            super(view);
            imageView = view;
        }
    }
}
