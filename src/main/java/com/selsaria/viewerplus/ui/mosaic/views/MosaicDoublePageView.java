/*
 * Shows two facing issue pages side by side as one tile of a page mosaic, and a tap on either page
 * image broadcasts a go-to-page request. setPage stores the pair, and for each non-null page it
 * looks up the page's bookmark and extras in the current issue, loads a raster thumbnail from a
 * local file through the shared image loader, and shows the page label; a null page hides its
 * side. The extra types on a page are reduced to at most six small icons, which are appended to
 * that side's container. setPage only adds icons, so reset empties both containers to let a reused
 * view start again with no icons.
 */
package com.selsaria.viewerplus.ui.mosaic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public class MosaicDoublePageView extends LinearLayout {
    /**
     * Passed as the size argument in every page raster lookup, so both sides always load rasters
     * of the same size.
     */
    private static final String RASTER_SIZE = "30";
    /**
     * Read once in init and sent with every tap broadcast, so pages set later are still reported
     * under this app id.
     */
    String appId;
    private ImageView leftPageImageView;
    private LinearLayout leftExtraThumbnailContainer;
    private ImageView leftBookmark;
    private IPage leftPage;
    private TextView leftPageNumber;
    private ImageView rightPageImageView;
    private LinearLayout rightExtraThumbnailContainer;
    private ImageView rightBookmark;
    private IPage rightPage;
    private TextView rightPageNumber;
    /**
     * Built once in init and reused for both sides on every setPage call.
     */
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public MosaicDoublePageView(Context context) {
        super(context);
        // The layout must be inflated into this view before init, because init looks up its child
        // views by id.
        inflate(context, R.layout.activity_mosaic_page, this);
        init();
    }

    public MosaicDoublePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.activity_mosaic_page, this);
        init();
    }

    private void init() {
        // Bitmaps are cached in memory, follow EXIF orientation and are decoded as RGB_565, which
        // has no alpha and takes two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();

        leftPageImageView = (ImageView) findViewById(R.id.mosaic_left_page);
        rightPageImageView = (ImageView) findViewById(R.id.mosaic_right_page);
        leftBookmark = (ImageView) findViewById(R.id.mosaic_left_page_bookmark);
        rightBookmark = (ImageView) findViewById(R.id.mosaic_right_page_bookmark);
        leftPageNumber = (TextView) findViewById(R.id.mosaic_left_page_number);
        rightPageNumber = (TextView) findViewById(R.id.mosaic_right_page_number);
        leftExtraThumbnailContainer = (LinearLayout) findViewById(R.id.mosaic_left_extras_container);
        rightExtraThumbnailContainer = (LinearLayout) findViewById(R.id.mosaic_right_extras_container);

        // The listener reads leftPage when the tap happens, not when the listener is set, so a tap
        // reports the page from the latest setPage along with its issue id, page id and position.
        leftPageImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(getContext(), appId,
                        leftPage.getIssueId(),
                        leftPage.getId(),
                        leftPage.getPosition()
                );
            }
        });

        rightPageImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(getContext(), appId,
                        rightPage.getIssueId(),
                        rightPage.getId(),
                        rightPage.getPosition()
                );
            }
        });
    }

    /**
     * Either argument may be null to leave that side empty. The stored references are what the
     * getters return and what the tap listeners report.
     */
    public void setPage(IPage leftPage, IPage rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;

        if (leftPage != null) {
            // Find bookmark
            IBookmark bookmark = VPApplication.getInstance().getIssueManager()
                    .getIssue()
                    .getBookmarkForPageId(leftPage.getIssueId(), leftPage.getId());
            // Set raster
            String leftRaster = "file://" + VPApplication.getInstance().getFileManager()
                    .getIssuePageRaster(leftPage.getIssueId(), RASTER_SIZE, leftPage.getPosition())
                    .getAbsolutePath();
            // The view is made visible again because an earlier call with a null page may have
            // left it INVISIBLE.
            leftPageImageView.setVisibility(VISIBLE);
            // The placeholder is set before the asynchronous load starts, so the view does not
            // keep a previous page's bitmap until the loader replaces it.
            leftPageImageView.setImageResource(R.drawable.issue_placeholder);
            imageLoader.displayImage(leftRaster, leftPageImageView, options);
            // Set Extras
            List<IExtra> extras = VPApplication.getInstance().getIssueManager()
                    .getIssue()
                    .getExtrasForPageId(leftPage.getIssueId(), leftPage.getId());
            // Icons are appended after any already in the container, and the six-icon cap counts
            // those existing icons.
            addExtraThumbnail(extras, leftExtraThumbnailContainer);
            if (bookmark != null) {
                leftBookmark.setVisibility(View.VISIBLE);
            } else {
                leftBookmark.setVisibility(View.GONE);
            }
            // Set page number
            leftPageNumber.setVisibility(View.VISIBLE);
            // Concatenating with an empty string always produces a String, and a null label prints
            // as "null".
            leftPageNumber.setText("" + leftPage.getLabel());
        } else {
            // Set all no visible
            leftPageImageView.setVisibility(INVISIBLE);
            // The side is made INVISIBLE rather than GONE, so it keeps its space in the layout and
            // the other page stays in its half of the tile.
            leftPageNumber.setVisibility(INVISIBLE);
            leftBookmark.setVisibility(View.GONE);
        }

        // Same steps as the left side, using the right-hand views.
        if (rightPage != null) {
            // Find bookmark
            IBookmark bookmark = VPApplication.getInstance().getIssueManager()
                    .getIssue()
                    .getBookmarkForPageId(rightPage.getIssueId(), rightPage.getId());
            // Set raster
            String rightRaster = "file://" + VPApplication.getInstance().getFileManager()
                    .getIssuePageRaster(rightPage.getIssueId(), RASTER_SIZE, rightPage.getPosition())
                    .getAbsolutePath();
            rightPageImageView.setVisibility(VISIBLE);
            rightPageImageView.setImageResource(R.drawable.issue_placeholder);
            imageLoader.displayImage(rightRaster, rightPageImageView, options);
            // Set Extras
            List<IExtra> extras = VPApplication.getInstance().getIssueManager()
                    .getIssue()
                    .getExtrasForPageId(rightPage.getIssueId(), rightPage.getId());
            addExtraThumbnail(extras, rightExtraThumbnailContainer);
            if (bookmark != null) {
                rightBookmark.setVisibility(View.VISIBLE);
            } else {
                rightBookmark.setVisibility(View.GONE);
            }
            // Set page number
            rightPageNumber.setVisibility(View.VISIBLE);
            rightPageNumber.setText("" + rightPage.getLabel());
        } else {
            // Set all no visible
            rightPageImageView.setVisibility(INVISIBLE);
            rightPageNumber.setVisibility(INVISIBLE);
            rightBookmark.setVisibility(View.GONE);
        }
    }

    public IPage getLeftPage() {
        return leftPage;
    }

    public IPage getRightPage() {
        return rightPage;
    }

    /**
     * Empties only the extras icon containers and leaves the images, labels and bookmarks
     * unchanged.
     */
    public void reset() {
        leftExtraThumbnailContainer.removeAllViews();
        rightExtraThumbnailContainer.removeAllViews();
    }

    /**
     * Each extra type becomes one flag, so repeated types give a single icon. The icon order is
     * set by the fixed if sequence, not by the list. For example, extras [video, link, video]
     * produce the link icon and then the video icon, two children in total.
     */
    private void addExtraThumbnail(List<IExtra> extras, LinearLayout container) {
        boolean flagLink = false;
        boolean flagInfoPage = false;
        boolean flagVideo = false;
        boolean flagAudio = false;
        boolean flagAttachment = false;
        boolean flagGallery = false;
        boolean flag360 = false;
        boolean flagIndepthPopup = false;
        boolean flagGroup = false;
        boolean flagInteractiveTest = false;
        boolean flagSlide = false;
        for (IExtra extra : extras) {
            String extraType = extra.getExtraType();
            if (extraType.equals("link")) {
                flagLink = true;
            } else if (extraType.equals("html")) {
                flagInfoPage = true;
            } else if (extraType.equals("video")) {
                flagVideo = true;
            } else if (extraType.equals("gallery")) {
                flagGallery = true;
            } else if (extraType.equals("photo360")) {
                flag360 = true;
            } else if (extraType.equals("audio")) {
                flagAudio = true;
            } else if (extraType.equals("fileAttachment")) {
                flagAttachment = true;
            } else if (extraType.equals("indepthPopup")) {
                flagIndepthPopup = true;
            } else if (extraType.equals("digitest")) {
                flagInteractiveTest = true;
            } else if (extraType.equals("group")) {
                flagGroup = true;
            } else if (extraType.equals("slide")) {
                flagSlide = true;
            } else {
                // An unrecognised type is only logged and adds no icon.
                XRLog.w("Unknow extra type: " + extraType);
            }
        }

        // Icons are added in this fixed order. When the cap is reached, the types further down the
        // list (attachment, group, slide first) are the ones dropped.
        if (flagLink) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_link);
        }
        if (flagInfoPage) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_info);
        }
        if (flagGallery) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_gallery);
        }
        if (flagVideo) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_video);
        }
        if (flagAudio) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_audio);
        }
        if (flag360) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_photo360);
        }
        if (flagIndepthPopup) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_testoaggiuntivo);
        }
        if (flagInteractiveTest) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_esercizio);
        }
        if (flagAttachment) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_download);
        }
        if (flagGroup) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_plus);
        }
        if (flagSlide) {
            addExtraSmallIcon(container, R.drawable.icon_extra_small_vetrino);
        }
    }

    /**
     * The limit counts every child already in the container, including icons from earlier calls
     * that were not cleared by reset.
     */
    private void addExtraSmallIcon(LinearLayout container, int iconSmallResource) {
        // At most 6 extra icons per page
        if (container.getChildCount() < 6) {
            // With no parent passed, the XML layout attributes of the root are not turned into
            // layout params, so addView gives the icon the container's default params. The cast
            // needs the inflated root to be an ImageView.
            ImageView thumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            thumbnail.setImageResource(iconSmallResource);
            container.addView(thumbnail);
        }
    }

    public class ExtraThumbnail extends ImageView {

        public ExtraThumbnail(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public ExtraThumbnail(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ExtraThumbnail(Context context) {
            super(context);
            init();
        }

        /**
         * FIT_CENTER together with adjustViewBounds scales the image to fit inside the view bounds
         * and keeps its aspect ratio.
         */
        private void init() {
            setScaleType(ScaleType.FIT_CENTER);
            setAdjustViewBounds(true);
        }
    }

}
