/*
 * Binds one catalog issue to a small cover cell in a list. setItem stores the item, shows a
 * placeholder, and starts an asynchronous cover load; it then calls refreshItemState, which asks
 * the catalog for the issue state and the purchase manager for the price. updateTag turns that
 * state into the tag text, tag colour and progress-bar visibility, and the selected flag shows or
 * hides the selection outline. Whether tags appear at all is read from configuration once, when
 * the holder is built.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class IssueViewSmallHolder extends RecyclerView.ViewHolder {

    public TextView label;
    public ImageView cover;
    public TextView issueTag;
    public ProgressBar downloadInProgress;

    protected static final int COLOR_DOWNLOADED = 0xFF39B54A;
    protected static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
    protected static final String FREE = "FREE";

    protected ICatalogItem item;
    protected View progress;
    protected String price;
    /**
     * Default state until refreshItemState first queries the catalog.
     */
    protected IssueState currentState = IssueState.NOT_PURCHASED;

    VPConfiguration vpConf;
    protected boolean showTag = true;
    protected boolean selected;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private View view;

    public IssueViewSmallHolder(View v) {
        super(v);
        view = v;

        vpConf = VPApplication.getInstance().getVPConfiguration();

        // Read once per holder; when false, updateTag hides the tag in every state except DELETING
        // and DOWNLOADING, where it is hidden too but without touching the text.
        showTag = vpConf.getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();

        cover = (ImageView) v.findViewById(R.id.cover);
        label = (TextView) v.findViewById(R.id.label);
        downloadInProgress = (ProgressBar) v.findViewById(R.id.cover_miniature_progress);
        issueTag = (TextView) v.findViewById(R.id.cover_tag);
        progress = v.findViewById(R.id.cover_progress_bar);
        selected = false;
    }

    public void setItem(ICatalogItem item, String price, boolean selected) {

        this.item = item;
        this.price = price;
        this.selected = selected;

        // The placeholder is set before the asynchronous load, so a recycled cell does not keep
        // showing the previous issue's cover while the new one arrives.
        cover.setImageResource(R.drawable.issue_placeholder);

        // Covers are cached in memory and on disk, and EXIF orientation is applied; RGB_565 uses 2
        // bytes per pixel instead of the 4 of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);

        // The tag is reset on every bind because updateTag may have set it GONE for an earlier
        // item, and the DELETING and DOWNLOADING branches never set its text.
        issueTag.setVisibility(View.VISIBLE);
        issueTag.setText("");

        label.setText(item.getLabel());

        refreshItemState();
    }

    public void setOnCoverClickListener(View.OnClickListener l) {
        cover.setOnClickListener(l);
    }

    public ICatalogItem getItem() {
        return this.item;
    }

    public String getPrice() {
        return this.price;
    }

    public void refreshItemState() {

        // The state is looked up with the app id from configuration, for the item stored by
        // setItem.
        this.currentState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(vpConf.getAppId(), this.item);


        // The price is fetched again here, so the price passed to setItem is replaced before
        // updateTag reads it.
        this.price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
        updateTag();

        // Makes the outline match the selected field passed to setItem.
        if(selected)
            view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
    }

    protected void updateTag() {
        // When tags are enabled, DOWNLOADED, NEED_UPDATE, READABLE and INCOMPLETE get the green
        // downloaded text, and the other labelled states use red; only DELETING, DOWNLOADING and
        // READABLE leave the progress bar visible.
        switch (getCurrentState()) {
            case PURCHASED:
                if(showTag) {
                    String tag = view.getContext().getResources().getString(R.string.tag_issue_purchased);
                    issueTag.setText(tag);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case DOWNLOADED:
            case NEED_UPDATE:
                if(showTag) {
                    String tag = view.getContext().getResources().getString(R.string.tag_issue_downloaded);
                    issueTag.setText(tag);
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case NOT_PURCHASED:
                if(showTag) {

                    // A null or empty price falls back to a fixed string resource instead of
                    // leaving the tag blank.
                    if (price != null && !price.equals(""))
                        issueTag.setText(price);
                    else
                        issueTag.setText(R.string.tag_not_purchased_if_price_not_available);

                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case FREE:
                if(showTag) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case MANAGED:
                if(showTag) {
                    String tag = view.getContext().getResources().getString(R.string.tag_managed);
                    issueTag.setText(tag);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case DELETING:
                // The tag text and colour are left as they were; right after setItem the text is
                // empty.
                if(!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING:
                if(!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(View.VISIBLE);
                break;
            case READABLE:
                if(showTag) {
                    String tag = view.getContext().getResources().getString(R.string.tag_issue_downloaded);
                    issueTag.setText(tag);
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                // READABLE shows the downloaded tag and also keeps the progress bar visible.
                progress.setVisibility(View.VISIBLE);
                break;
            case INCOMPLETE:
                if(showTag) {
                    String tag = view.getContext().getResources().getString(R.string.tag_issue_downloaded);
                    issueTag.setText(tag);
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                }
                else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    public void setIssueSelected(final boolean selected) {
        this.selected = selected;
        // The change runs later on the UI thread through the view's message queue; the field is
        // updated at once, but the outline changes only when the Runnable runs.
        view.post( new Runnable() {
            @Override
            public void run() {
                if(selected)
                    view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
            }
        });
    }

    public IssueState getCurrentState() {
        return this.currentState;
    }

    public View getView() {
        return this.view;
    }
}
