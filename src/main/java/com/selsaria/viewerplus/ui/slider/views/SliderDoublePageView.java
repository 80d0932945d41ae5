/*
 * One item of the slider, showing up to two page thumbnails with page labels, bookmark badges and
 * small icons for the extras of each page. All of this comes from the application's issue and file
 * managers when setPage is called. Tapping a thumbnail broadcasts a go-to-page request through
 * GotoPageReceiver and scrolls the parent ViewPager to that page's item. It then calls
 * setSelected, which highlights the sides and notifies the listener set by the adapter. unselect
 * clears the highlight without notifying anyone.
 */
package com.selsaria.viewerplus.ui.slider.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

/**
 * The click handlers cast getParent() to ViewPager, so this view must be a direct child of a
 * ViewPager.
 */
public class SliderDoublePageView extends LinearLayout {

    /**
     * Passed unchanged to getIssuePageRaster for every thumbnail to choose which stored raster
     * file to decode.
     */
    private static final String RASTER_SIZE = "30";
    /**
     * Null bitmap set on an image view before its bitmap is recycled, so the view no longer refers
     * to it.
     */
    private static final Bitmap BITMAP_NULL = null;

    /**
     * Read once when the view is built and sent with every go-to-page broadcast.
     */
    String appId;
    private IPage leftPage;
    private IPage rightPage;

    private ImageView leftPageImageView;
    private ImageView rightPageImageView;

    private TextView leftPageNumber;
    private TextView rightPageNumber;

    private LinearLayout leftExtraThumbnailContainer;
    private LinearLayout rightExtraThumbnailContainer;

    private ImageView leftBookmark;
    private ImageView rightBookmark;

    /**
     * Bitmaps decoded by this view and owned by it. Each is recycled before a new decode for the
     * same side and when that side becomes empty.
     */
    private Bitmap leftRaster;
    private Bitmap rightRaster;

    private OnPageSelectedListener onPageSelectedListener;
    /**
     * True only when the side was requested and holds a page; see setSelected.
     */
    private boolean leftPageSelection = false;
    private boolean rightPageSelection = false;
    /**
     * Adapter item index set by setPage, which the adapter compares against its stored selection
     * in unselectOthers.
     */
    private int position;


    public SliderDoublePageView(Context context) {
        super(context);

        // The layout must be inflated into this view before init, because init finds its child
        // views by id.
        inflate(context, R.layout.popup_slider_double_page, this);
        init();
    }

    public SliderDoublePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.popup_slider_double_page, this);
        init();
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public OnPageSelectedListener getOnPageSelectedListener() {
        return onPageSelectedListener;
    }

    private void init() {
        // The app id is captured at construction; a later change in the issue manager does not
        // reach this view.
        appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();

        leftPageImageView = (ImageView) findViewById(R.id.mosaic_left_page);
        rightPageImageView = (ImageView) findViewById(R.id.mosaic_right_page);
        leftBookmark = (ImageView) findViewById(R.id.mosaic_left_page_bookmark);
        rightBookmark = (ImageView) findViewById(R.id.mosaic_right_page_bookmark);

        leftExtraThumbnailContainer = (LinearLayout) findViewById(R.id.slider_extra_thumbnail_container_left);
        rightExtraThumbnailContainer = (LinearLayout) findViewById(R.id.slider_extra_thumbnail_container_right);

        // The handler reads leftPage, so it relies on setPage having stored a non-null left page.
        // The steps run in order: broadcast the page change, scroll the parent pager to the page's
        // item (position divided by 2), then mark the selection.
        leftPageImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // send intent to ask the issue activity to change pager page
                GotoPageReceiver.sendBroadcast(
                        v.getContext(),
                        appId,
                        leftPage.getIssueId(),
                        leftPage.getId(),
                        leftPage.getPosition());

                // fix the slider page
                int item = leftPage.getPosition() / 2;
                // set the slider current selected item
                ((ViewPager) getParent()).setCurrentItem(item, true);

                // In portrait only the tapped side is highlighted; in landscape both sides are,
                // and setSelected then drops any side that has no page.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setSelected(true, false);
                } else {
                    setSelected(true, true);
                }
            }
        });
        rightPageImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(
                        v.getContext(),
                        appId,
                        rightPage.getIssueId(),
                        rightPage.getId(),
                        rightPage.getPosition());

                // Same mapping as the left side: position 7 scrolls to item 3.
                int item = rightPage.getPosition() / 2;
                ((ViewPager) getParent()).setCurrentItem(item, true);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setSelected(false, true);
                } else {
                    setSelected(true, true);
                }

            }
        });

        leftPageNumber = (TextView) findViewById(R.id.mosaic_left_page_number);
        rightPageNumber = (TextView) findViewById(R.id.mosaic_right_page_number);
    }


    /**
     * Stores the pair and its item index, then fills or blanks each side on its own. A filled side
     * gets its bookmark state, a freshly decoded raster, icons for its extras and its label. An
     * empty side is hidden and its raster is released.
     */
    public void setPage(IPage leftPage, IPage rightPage, int position) {
        this.position = position;
        this.leftPage = leftPage;
        this.rightPage = rightPage;

        if (leftPage != null) {
            /**
             * inflate Left Page
             */
            IBookmark leftBookmarkForPage = VPApplication.getInstance().getIssueManager().getIssue().getBookmarkForPageId(leftPage.getIssueId(), leftPage.getId());

            // The old bitmap is detached from the image view before recycle, so the view never
            // draws a recycled bitmap.
            if (leftRaster != null) {
                leftPageImageView.setImageBitmap(BITMAP_NULL);
                leftRaster.recycle();
                leftRaster = null;
            }
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the image
            // view then shows nothing.
            leftRaster = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getIssuePageRaster(leftPage.getIssueId(), RASTER_SIZE, leftPage.getPosition()).getAbsolutePath());
            leftPageImageView.setVisibility(View.VISIBLE);
            leftPageImageView.setImageBitmap(leftRaster);

            // setting extras thumbnails for the page
            List<IExtra> extrasForLeftPageId = VPApplication.getInstance().getIssueManager().getIssue().getExtrasForPageId(leftPage.getIssueId(), leftPage.getId());
            // Icons are appended to whatever the container already holds; the container is not
            // emptied here.
            addExtraThumbnail(extrasForLeftPageId, leftExtraThumbnailContainer);

            if (leftBookmarkForPage != null) {
                leftBookmark.setVisibility(View.VISIBLE);
            } else {
                leftBookmark.setVisibility(View.GONE);
            }
            leftPageNumber.setVisibility(View.VISIBLE);
            // Concatenating with an empty string turns the label into text whatever type getLabel
            // returns.
            leftPageNumber.setText("" + leftPage.getLabel());
        } else {
            // INVISIBLE keeps the empty side's space, so the right page stays in its place.
            leftPageImageView.setVisibility(View.INVISIBLE);
            leftPageNumber.setVisibility(View.INVISIBLE);
            leftBookmark.setVisibility(View.GONE);

            // Releases the bitmap of a side that no longer has a page.
            if (leftRaster != null) {
                leftPageImageView.setImageBitmap(BITMAP_NULL);
                leftRaster.recycle();
                leftRaster = null;
            }
        }

        if (rightPage != null) {
            /**
             * inflate Right Page
             */
            IBookmark rightBookmarkForPage = VPApplication.getInstance().getIssueManager().getIssue().getBookmarkForPageId(rightPage.getIssueId(), rightPage.getId());

            if (rightRaster != null) {
                rightPageImageView.setImageBitmap(BITMAP_NULL);

                rightRaster.recycle();
                rightRaster = null;
            }
            rightRaster = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getIssuePageRaster(rightPage.getIssueId(), RASTER_SIZE, rightPage.getPosition()).getAbsolutePath());
            rightPageImageView.setVisibility(View.VISIBLE);
            rightPageImageView.setImageBitmap(rightRaster);

            // setting extras thumbnails for the page
            List<IExtra> extrasForRightPageId = VPApplication.getInstance().getIssueManager().getIssue().getExtrasForPageId(rightPage.getIssueId(), rightPage.getId());

            addExtraThumbnail(extrasForRightPageId, rightExtraThumbnailContainer);

            if (rightBookmarkForPage != null) {
                rightBookmark.setVisibility(View.VISIBLE);
            } else {
                rightBookmark.setVisibility(View.GONE);
            }
            rightPageNumber.setVisibility(View.VISIBLE);
            rightPageNumber.setText("" + rightPage.getLabel());
        } else {
            rightPageImageView.setVisibility(View.INVISIBLE);
            rightPageNumber.setVisibility(View.INVISIBLE);

            // The empty right side keeps its bookmark space with INVISIBLE, while the empty left
            // side uses GONE.
            rightBookmark.setVisibility(View.INVISIBLE);

            if (rightRaster != null) {
                rightPageImageView.setImageBitmap(BITMAP_NULL);

                rightRaster.recycle();
                rightRaster = null;
            }
        }
    }

    public IPage getLeftPage() {
        return leftPage;
    }

    public IPage getRightPage() {
        return rightPage;
    }

    /**
     * Each side's flag is masked by whether that side has a page: setSelected(true, true) on item
     * 0 gives left false and right true. The listener runs before the markers change.
     */
    public void setSelected(boolean wasLeftPageSelected, boolean wasRightPageSelected) {
        leftPageSelection = wasLeftPageSelected && leftPage != null;
        rightPageSelection = wasRightPageSelected && rightPage != null;

        if (onPageSelectedListener != null) {
            // The listener receives the unmasked arguments. The adapter stores these, calls
            // unselectOthers (which skips this view, since its position now equals the stored
            // one), and later passes them back here when the item is recreated, where they are
            // masked again.
            onPageSelectedListener.onPageSelected(wasLeftPageSelected, wasRightPageSelected);
        }

        if (leftPageSelection) {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(View.VISIBLE);
            leftPageNumber.setTypeface(null, Typeface.BOLD);

        } else {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(View.GONE);
            leftPageNumber.setTypeface(null, Typeface.NORMAL);

        }

        if (rightPageSelection) {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(View.VISIBLE);
            rightPageNumber.setTypeface(null, Typeface.BOLD);

        } else {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(View.GONE);
            rightPageNumber.setTypeface(null, Typeface.NORMAL);

        }
    }

    /**
     * Both flags are reset first, so only the else branches run: both selection markers are hidden
     * and both labels go back to normal weight. No listener is called, so the adapter's stored
     * selection is left as it is.
     */
    public void unselect() {
        leftPageSelection = false;
        rightPageSelection = false;
        if (leftPageSelection) {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(View.VISIBLE);
            leftPageNumber.setTypeface(null, Typeface.BOLD);

        } else {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(View.GONE);
            leftPageNumber.setTypeface(null, Typeface.NORMAL);

        }

        if (rightPageSelection) {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(View.VISIBLE);
            rightPageNumber.setTypeface(null, Typeface.BOLD);

        } else {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(View.GONE);
            rightPageNumber.setTypeface(null, Typeface.NORMAL);

        }
    }

    /**
     * Read by the adapter to tell which child is the selected one.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Reduces the extras to one flag per known type, so several extras of the same type produce a
     * single icon. Icons are added in a fixed order (link, info, gallery, video, audio, 360,
     * in-depth, test, attachment, slide) whatever the order of the list. Unknown types are only
     * logged. A null list, or a null type, throws.
     */
    private void addExtraThumbnail(List<IExtra> extraForPageId, LinearLayout container) {
        ImageView imageThumbnail;

        boolean flagGallery = false;
        boolean flagLink = false;
        boolean flagVideo = false;
        boolean flagAudio = false;
        boolean flagInfoPage = false;
        boolean flag360 = false;
        boolean flagAttachment = false;
        boolean flagIndepthPopup = false;
        boolean flagInteractiveTest = false;
        boolean flagSlide = false;

        for (IExtra extra : extraForPageId) {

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
            } else if (extraType.equals("slide")) {
                flagSlide = true;
            } else {
                XRLog.d("Unknow extra type: " + extraType);
            }

        }

        if (flagLink) {
            // Inflating with a null root returns the layout's root view, which must be an
            // ImageView for this cast; each icon gets its own new view.
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_link);
            container.addView(imageThumbnail);
        }

        if (flagInfoPage) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_info);
            container.addView(imageThumbnail);
        }

        if (flagGallery) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_gallery);
            container.addView(imageThumbnail);
        }

        if (flagVideo) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_video);
            container.addView(imageThumbnail);
        }

        if (flagAudio) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_audio);
            container.addView(imageThumbnail);
        }

        if (flag360) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_photo360);
            container.addView(imageThumbnail);
        }

        if (flagIndepthPopup) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_testoaggiuntivo);
            container.addView(imageThumbnail);
        }

        if (flagInteractiveTest) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_esercizio);
            container.addView(imageThumbnail);
        }

        if (flagAttachment) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_download);
            container.addView(imageThumbnail);
        }

        if (flagSlide) {
            imageThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            imageThumbnail.setImageResource(R.drawable.icon_extra_small_vetrino);
            container.addView(imageThumbnail);
        }

    }


    /**
     * The two arguments are the sides requested by the caller, before setSelected masks out sides
     * without a page.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(boolean wasLeftPageSelected, boolean wasRightPageSelected);
    }

}
