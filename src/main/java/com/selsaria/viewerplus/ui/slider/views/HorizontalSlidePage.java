/*
 * ViewPager for the slider that loads the current issue's pages from the application's issue
 * manager and shows them through a HorizontalSlidePageAdapter. Both constructors fetch the pages
 * before calling init, so the adapter always receives them. The item width comes from a dimension
 * resource chosen by the current orientation. On a configuration change the child views are
 * dropped and a new adapter is built, so the width follows the new orientation and any selection
 * held by the old adapter is lost.
 */
package com.selsaria.viewerplus.ui.slider.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.slider.adapter.HorizontalSlidePageAdapter;

import java.util.List;

/**
 * horizontal slider controller
 */

public class HorizontalSlidePage extends ViewPager {

    private float sliderPageWidthLand;
    private float sliderPageWidthPort;

    private List<IPage> pages;

    public HorizontalSlidePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
        init();
    }

    public HorizontalSlidePage(Context context) {
        super(context);
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
        init();
    }

    private void init() {
        sliderPageWidthLand = getResources().getDimension(R.dimen.slider_page_width_land);
        sliderPageWidthPort = getResources().getDimension(R.dimen.slider_page_width_port);
        HorizontalSlidePageAdapter adapter;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter = new HorizontalSlidePageAdapter(pages, sliderPageWidthPort);
        } else {
            adapter = new HorizontalSlidePageAdapter(pages, sliderPageWidthLand);
        }
        setAdapter(adapter);
        // Lets item views draw outside their own bounds inside the pager.
        setClipChildren(false);
        setPageMargin(0);
        setPageMarginDrawable(null);
        hackScrollerSpeed();
    }

    private void hackScrollerSpeed() {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old adapter's item views are removed before init installs a new adapter, so they do
        // not stay attached alongside the new items.
        removeAllViews();
        init();
    }

}
