/*
 * Compact issue cover tile that inflates a layout into itself and loads the cover image
 * asynchronously through Universal Image Loader. It shows the issue label and overlays a tag and
 * progress indicator reflecting the issue's catalog state and price. setItem binds an issue, key,
 * position and click listener, then calls refreshItemState. refreshItemState pulls the current
 * state from the catalog and the price from the purchase manager before updateTag redraws the
 * overlay. It depends on setItem having set catalogKey and item, and cover taps reach the listener
 * with the tile's current position.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class IssueViewSmall extends RelativeLayout {
    /**
     * Tag text colours; COLOR_NOT_DOWNLOADED is also used for the free, purchased, managed and
     * price tags.
     */
    protected static final int COLOR_DOWNLOADED = 0xFF39B54A;
    protected static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    protected ICatalogKey catalogKey;
    protected ICatalogItem item;
    protected boolean selected = false;

    protected IssueState currentState = IssueState.NOT_PURCHASED;
    protected String price;
    /**
     * Stays -1 until setItem assigns a position.
     */
    protected int position = -1;

    protected boolean showTag = true;

    protected ImageView cover;
    protected TextView label;
    protected ProgressBar downloadInProgress;
    protected TextView issueTag;
    protected View progress;

    private Context context;

    public IssueViewSmall(Context context) {
        super(context);
        this.context = context;

        init(R.layout.view_newsstand_issue_small);
    }

    /**
     * Allows a different layout, which must provide the same view IDs that init and
     * refreshItemState look up: cover, label, cover_tag, selected_shape and the progress views.
     */
    public IssueViewSmall(Context context, int inflateId) {
        super(context);
        this.context = context;
        init(inflateId);
    }

    public IssueViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init(R.layout.view_newsstand_issue_small);
    }

    private void init(int layout) {
        LayoutInflater li = LayoutInflater.from(context);
        // Attaches the inflated children directly to this RelativeLayout, so the findViewById
        // calls below search them.
        li.inflate(layout, this);

        // Set if the thumbnail will overlay a tag on the cover
        showTag = VPApplication.getInstance().getVPConfiguration()
                .getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();

        cover = (ImageView) findViewById(R.id.cover);
        label = (TextView) findViewById(R.id.label);
        downloadInProgress = (ProgressBar) findViewById(R.id.cover_miniature_progress);
        issueTag = (TextView) findViewById(R.id.cover_tag);
        progress = findViewById(R.id.cover_progress_bar);

        selected = false;
    }

    public void setItem(int position, final ICatalogKey key, final ICatalogItem item,
            final String price, final OnCoverClickListener listener, boolean isSelected) {
        this.item = item;
        this.price = price;
        this.catalogKey = key;
        this.selected = isSelected;
        this.position = position;

        // The placeholder is set before loading so that a reused tile does not keep showing its
        // previous cover while the new image arrives.
        cover.setImageResource(R.drawable.issue_placeholder);

        // Caches in memory and on disk, applies EXIF orientation, and decodes to RGB_565, which
        // uses two bytes per pixel and has no alpha.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);

        // Resets the tag for this binding, because updateTag may have hidden it earlier and never
        // makes it visible again, and states such as DOWNLOADING set no text.
        issueTag.setVisibility(View.VISIBLE);
        issueTag.setText("");

        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tile's position is read at click time, so rebinding updates it. Item and
                // price, however, are the values captured from this setItem call, not the price
                // that refreshItemState fetches later.
                listener.onCoverClick(IssueViewSmall.this.position, IssueViewSmall.this, item,
                        price);
            }
        });

        label.setText(item.getLabel());

        refreshItemState();
    }

    /**
     * Return ICatalogItem of given view.
     * 
     * @return ICatalogItem
     */
    public ICatalogItem getItem() {
        // Returns the item bound by the last setItem call, or null before any binding.
        return item;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Update the state of the issue displayed in this view.
     */
    public void refreshItemState() {
        // Needs catalogKey and item from setItem; both are null before the first binding.
        currentState = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getIssueState(catalogKey.getAppId(), item);

        // Overwrites the price passed to setItem, so the tag shows the purchase manager's current
        // price.
        price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
        updateTag();
        if (selected) {
            findViewById(R.id.selected_shape).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.selected_shape).setVisibility(GONE);
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Updates the tag displayed on the issue cover.
     */
    protected void updateTag() {
        // The overlay depends only on currentState, showTag and price, all set by refreshItemState
        // or init.
        switch (getCurrentState()) {
            // NEED_UPDATE falls through to DOWNLOADED and is tagged identically.
            case NEED_UPDATE:
            case DOWNLOADED: {
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
            case FREE: {
                if (showTag) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
            case NOT_PURCHASED: {
                if (showTag) {
                    // Get price for client if it is provided
                    if (price != null && !price.equals("")) {
                        issueTag.setText(price);
                    } else {
                        issueTag.setText(R.string.tag_not_purchased_if_price_not_available);
                    }
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
            case MANAGED: {
                if (showTag) {
                    issueTag.setText(context.getResources().getString(R.string.tag_managed));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
            case PURCHASED: {
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_purchased));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
            case DELETING: {
                // No tag text is set while deleting or downloading, so the tag keeps whatever text
                // it last had (blank right after setItem); only the progress view signals the
                // activity.
                if (!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING: {
                if (!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.VISIBLE);
                break;
            case READABLE: {
                // READABLE shows the downloaded tag but, unlike DOWNLOADED, leaves the progress
                // view visible.
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.VISIBLE);
                break;
            case INCOMPLETE: {
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
            }
                progress.setVisibility(View.GONE);
                break;
        }
    }

    public IssueState getCurrentState() {
        return currentState;
    }
}
