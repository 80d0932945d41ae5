/*
 * Shows a full-screen, swipeable image gallery for one extra of the currently open issue. The
 * extra is found from the page and area ids in the launching intent. onCreate parses the extra's
 * items through the issue manager and hands them to an inner pager adapter, which builds one
 * image-and-caption page per position and wraps positions modulo the item count, so more than one
 * item loops. A page listener keeps the 1-based selectedImage and the bullet indicator in step and
 * reports each shown item to the tracker, while onResume and onPause report the start and end of
 * the gallery view. Tapping an image flips caption visibility on the pages the pager holds, and
 * pages built later read the same flag.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.BulletsIndicatorView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

import java.io.File;
import java.util.ArrayList;

public class VPPhotoGalleryActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private VPPhotoGalleryAdapter mAdapter;
    private BulletsIndicatorView mBulletsView;
    /**
     * Shared by toggleCaptionView and instantiateItem, so pages created after a toggle start in
     * the toggled state.
     */
    private boolean isCaptionDisplayed = true;
    private int totalImage;
    /**
     * 1-based index of the shown item; it starts at 1 and is re-sent to the tracker on every
     * resume.
     */
    private int selectedImage = 1;

    private ICatalogItem item;

    private IExtra mExtra;
    private ArrayList<com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData> mExtraItems;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The title is fixed; the subtitle is replaced by the extra's title in onCreate only when that
     * title is non-empty.
     */
    private String galleryTitle = "Gallery";
    private String gallerySubitle = "";

    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_AREA_ID = "areaId";
    public static final String EXTRA_ITEM_POSITION_START = "itemPositionStart";

    private IIssueManager issueManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueManager = VPApplication.getInstance().getIssueManager();
        this.setContentView(R.layout.activity_photogallery);

        // Missing extras default to -1, and a start position of -1 leaves the pager on page 0.
        long pageId = getIntent().getLongExtra(EXTRA_PAGE_ID, -1);
        long areaId = getIntent().getLongExtra(EXTRA_AREA_ID, -1);
        int itemPositionStart = getIntent().getIntExtra(EXTRA_ITEM_POSITION_START, -1);

        long issueId = issueManager.getIssue().getCatalogItem().getId();
        // The lookup uses the catalog item id of the issue the issue manager currently holds,
        // together with the page and area ids.
        this.mExtra = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, pageId, areaId);

        ExtraDefinition extraDef = issueManager.parseExtra(mExtra);
        // The size of this list drives the adapter's page count, the modulo mapping and the bullet
        // count.
        this.mExtraItems = extraDef.getItems();

        mViewPager = (ViewPager) findViewById(R.id.gallery_activity_pager);
        mAdapter = new VPPhotoGalleryAdapter();
        mViewPager.setAdapter(mAdapter);

        // The in-place gallery view sends its already wrapped element index here, for example 2
        // for the third image.
        if (itemPositionStart > -1)
            mViewPager.setCurrentItem(itemPositionStart);

        mBulletsView = (BulletsIndicatorView) findViewById(R.id.bullets_view);
        totalImage = mAdapter.getElementCount();
        mBulletsView.setBulletNumber(totalImage);
        // The start position was applied before the page listener exists, so sync the state here.
        if (totalImage > 0) {
            // Example: with 4 items and start position 2, selectedImage = 2 % 4 + 1 = 3 and bullet
            // 2 is highlighted.
            selectedImage = mViewPager.getCurrentItem() % totalImage + 1;
            mBulletsView.setSelectedBullet(selectedImage - 1);
        }

        item = issueManager.getIssue().getCatalogItem();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // 1-based index of the displayed image
                selectedImage = position % mAdapter.getElementCount() + 1;
                // Example: virtual position 9 with 4 items highlights bullet 1 and reports item 2
                // to the tracker.
                mBulletsView.setSelectedBullet(position % mAdapter.getElementCount());
                VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(item, mExtra, selectedImage);
            }
        });

        // This must run before setupActionBar, which reads gallerySubitle to decide whether to set
        // a subtitle.
        if (!mExtra.getTitle().isEmpty()) {
            this.gallerySubitle = mExtra.getTitle();
        }
        this.setupActionBar();
    }

    /**
     * Enables the up affordance, which onOptionsItemSelected handles, and shows title and
     * subtitle; does nothing when there is no support action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(this.galleryTitle);
            if (!this.gallerySubitle.equals("")) {
                actionBar.setSubtitle(this.gallerySubitle);
            }
        }
    }

    @Override
    protected void onPause() {
        // END is sent before super.onPause, pairing with the START sent in onResume.
        VPApplication.getInstance().getVPTracker2().trackExtraContentView(item, mExtra, VPTrackerInterface2.EventState.END);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VPApplication.getInstance().getVPTracker2().trackExtraContentView(item, mExtra, VPTrackerInterface2.EventState.START);
        // Re-reports the current item on every resume, including the first, because onPageSelected
        // fires only on later page changes.
        VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(item, mExtra, selectedImage);
    }

    private class VPPhotoGalleryAdapter extends PagerAdapter {
        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; addView below attaches it, and destroyItem removes the
            // same view.
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_photogallery_image, null);

            ImageView image = (ImageView) view.findViewById(R.id.image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCaptionView();
                }
            });

            // Maps a virtual position to a real item, for example position 5 with 3 items gives
            // item 2.
            com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData extraItem = mExtraItems.get(position % mExtraItems.size());
            String uriString;
            // Embedded extras load synchronously from the issue's local extras file. Other extras
            // show a placeholder while the image loader downloads the base URI plus file name,
            // caching it on disk.
            if (mExtra.isEmbedded()) {
                long issueId = issueManager.getIssue().getCatalogItem().getId();

                File fileUri = VPApplication.getInstance().getFileManager().getIssueExtrasFile(issueId, extraItem.getFileName());

                uriString = fileUri.getAbsolutePath();
                XRLog.d("Image filepath : " + uriString);
                image.setImageURI(Uri.parse(uriString));
            }
            else {
                uriString = extraItem.getBaseUri() + extraItem.getFileName();
                XRLog.d("Downloading Image from URL : " + uriString);
                image.setImageResource(R.drawable.issue_placeholder);

                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .build();

                VPPhotoGalleryActivity.this.imageLoader.displayImage(uriString, image, displayImageOptions);
            }
            String captionString = extraItem.getCaption();
            TypefacedTextView captionTextView = (TypefacedTextView) view.findViewById(R.id.caption);

            // The caption is parsed as HTML; a null or empty caption leaves the layout's text
            // untouched.
            if (!(captionString == null) && !captionString.equals("")) {
                XRLog.d("Caption: " + captionString);
                Spanned captionSpanned = Html.fromHtml(captionString);
                captionTextView.setPaintFlags(captionTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                captionTextView.setText(captionSpanned);
            }

            // Only the hidden state is applied here, so a new page relies on its layout for the
            // visible state.
            if (!isCaptionDisplayed) {
                captionTextView.setVisibility(View.INVISIBLE);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // With more than one item the pager loops, so it reports a practically endless page count
        @Override
        public int getCount() {
            // Zero or one item returns the real size, so a single image never scrolls into copies
            // of itself.
            return mExtraItems.size() <= 1 ? mExtraItems.size() : Integer.MAX_VALUE;
        }

        public int getElementCount() {
            // The true item count, used for the modulo mapping and the bullets, unlike getCount.
            return mExtraItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }
    }

    /**
     * Changes only the pages currently attached to the pager, finding each caption by the
     * "captionView" tag; pages created later pick up the state through isCaptionDisplayed. The
     * flag flips after the loop.
     */
    private void toggleCaptionView() {
        int childCount = mViewPager.getChildCount();
        if (isCaptionDisplayed) {
            for (int localPosition = 0; localPosition < childCount; localPosition++) {
                RelativeLayout frameLayout = (RelativeLayout) mViewPager.getChildAt(localPosition);
                View captionTextView = frameLayout.findViewWithTag("captionView");
                captionTextView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            for (int localPosition = 0; localPosition < childCount; localPosition++) {
                RelativeLayout framelayout = (RelativeLayout) mViewPager.getChildAt(localPosition);
                View captionTextView = framelayout.findViewWithTag("captionView");
                captionTextView.setVisibility(View.VISIBLE);
            }
        }
        isCaptionDisplayed = !isCaptionDisplayed;

    }

    /*
     * Button Events
     */
    public void actionBack(View v) {
        // Has a click-handler signature taking the clicked view; it just finishes the activity.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out = false;
        int id = item.getItemId();
        // Up is routed through onBackPressed; any other item returns false so default menu
        // handling continues.
        if (id == android.R.id.home) {
            this.onBackPressed();
            out = true;
        }
        return out;
    }
}
