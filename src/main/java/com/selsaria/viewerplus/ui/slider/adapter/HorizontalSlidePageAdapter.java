/*
 * Lays the issue's page list out as two-page items for a ViewPager. Item 0 shows only list index
 * 0, on the right; item n shows indexes 2n-1 and 2n. Each item is a new SliderDoublePageView whose
 * selection callback records the item and its sides here. A recreated item can then restore its
 * highlight, and the other attached items are cleared.
 */
package com.selsaria.viewerplus.ui.slider.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.slider.views.SliderDoublePageView;

import java.util.List;

/**
 * Adapter to show the issue pages, in pairs, on the horizontal slider
 */

public class HorizontalSlidePageAdapter extends PagerAdapter {

    private List<IPage> pages;
    private float pageWidth;
    /**
     * -1 means no item has been selected yet.
     */
    private int selected = -1;
    boolean leftPageSelection = false;
    boolean rightPageSelection = false;

    public HorizontalSlidePageAdapter(List<IPage> pages, float width) {
        this.pages = pages;
        this.pageWidth = width;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        final SliderDoublePageView sliderPageView = new SliderDoublePageView(container.getContext());
        sliderPageView.setPage(getLeftPage(position), getRightPage(position), position);

        // Restores the stored highlight when ViewPager recreates the selected item.
        if (position == selected) {
            sliderPageView.setSelected(leftPageSelection, rightPageSelection);

        }
        sliderPageView.setOnPageSelectedListener(new SliderDoublePageView.OnPageSelectedListener() {
            @Override
            public void onPageSelected(boolean wasLeftPageSelected, boolean wasRightPageSelected) {

                // The listener captures this item's position, so the stored index matches the
                // tapped view.
                selected = position;
                leftPageSelection = wasLeftPageSelected;
                rightPageSelection = wasRightPageSelected;
                unselectOthers(container);


            }
        });


        container.addView(sliderPageView);
        return sliderPageView;
    }

    /**
     * Clean the others "drawer page boxes"
     */
    private void unselectOthers(ViewGroup container) {
        // Every child of the container is cast to SliderDoublePageView, so the container must hold
        // only this adapter's items.
        for (int i = 0; i < container.getChildCount(); i++) {
            SliderDoublePageView v = (SliderDoublePageView) container.getChildAt(i);
            if (v.getPosition() != selected) {
                v.unselect();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // 5 pages give 3 items ([-,0], [1,2], [3,4]); 4 pages also give 3, with the last right
        // side empty; a null list gives 0.
        return pages != null ? (pages.size() / 2) + 1 : 0;
    }

    public List<IPage> getPages() {
        return pages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // Every item gets the width chosen at construction, which ViewPager reads as a fraction of
        // its own width.
        return pageWidth;
    }

    public IPage getLeftPage(int currentPosition) {
        // Item 0 has no left page, so the spread opens on a single right page.
        return currentPosition == 0 ? null : pages.get(currentPosition * 2 - 1);
    }

    public IPage getRightPage(int currentPosition) {
        // Returns null past the end of the list, for example at item 2 of 4 pages.
        return currentPosition * 2 >= pages.size() ? null : pages.get(currentPosition * 2);
    }
}
