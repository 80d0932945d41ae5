/*
 * Feeds a VPCarousel with item views built by subclasses, optionally repeating the list a thousand
 * times so it seems endless. Each view is tagged with its adapter position. The page-scroll
 * callbacks use that tag to find the current and next views and blend their scale between 1.0 and
 * 0.8. Page width comes from how many covers fit across the measured carousel, and every data
 * change recreates all pages.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;

import java.util.List;

public abstract class VPCarouselAdapter<T> extends PagerAdapter implements
        ViewPager.OnPageChangeListener {
    /**
     * Read by getCount and getFirstPage.
     */
    private boolean mIsCircular = true;

    public static final int LOOPS = 1000;
    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.8f;
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    List<T> items;
    Context context;

    private VPCarousel carousel;
    private float scale;

    public VPCarouselAdapter(Context context, final VPCarousel carousel,
                             List<T> items) {
        this.items = items;
        this.context = context;
        this.carousel = carousel;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Only the current page is created at full size. Every other page starts small and grows
        // as it scrolls into the centre.
        if (position == carousel.getCurrentItem()) {
            scale = BIG_SCALE;
        } else {
            scale = SMALL_SCALE;
        }

        // Maps the looped position back into the list: with 5 items, position 2503 is item 3. The
        // list needs at least one item, because the modulo divides by its size.
        final int realPosition = position % items.size();

        VPCarouselItemView<T> itemView = getNewItemView(container.getContext());
        itemView.setItem(items.get(realPosition), scale);
        // getCoverView searches the carousel for this integer tag.
        itemView.setTag(position);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                VPCarouselItemView<T> item = (VPCarouselItemView<T>) v;
                if (position == carousel.getCurrentItem()) { // the clicked item is the current one: run its action
                    onCarouselItemViewAction(item, realPosition);
                } else { // otherwise scroll the carousel to the clicked item
                    // All children shrink at once. onPageScrolled then grows the incoming page as
                    // the scroll runs.
                    carousel.setCurrentItem(position, true);
                    for (int i = 0; i < carousel.getChildCount(); ++i) {
                        ((VPCarouselItemView) carousel.getChildAt(i)).setScaleBoth(SMALL_SCALE);
                    }
                }
            }
        });

        container.addView(itemView);
        return itemView;
    }

    public void setCircular(boolean isCircular) {
        this.mIsCircular = isCircular;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    protected abstract void onCarouselItemViewAction(VPCarouselItemView<T> item, int position);

    protected abstract VPCarouselItemView<T> getNewItemView(Context context);

    @Override
    public int getItemPosition(Object object) {
        // To force the viewpager to reload view everytime
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mIsCircular ? (items.size() * LOOPS) : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // positionOffset runs from 0 to 1 as the page moves toward position + 1. At 0.5 both views
        // are at 0.9, and at 1 the current view is 0.8 and the next is 1.0. These calls arrive
        // only if the adapter is registered as the carousel's page change listener.
        if (positionOffset >= 0F && positionOffset <= 1F) {
            current = getCoverView(position);
            next = getCoverView(position + 1);
            if (current != null) {
                current.setScaleBoth(VPCarouselAdapter.BIG_SCALE - VPCarouselAdapter.DIFF_SCALE
                        * positionOffset);
                current.invalidate();
            }
            if (next != null) {

                next.setScaleBoth(VPCarouselAdapter.SMALL_SCALE + VPCarouselAdapter.DIFF_SCALE
                        * positionOffset);
                next.invalidate();
            }
        }
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    private VPCarouselItemView<T> current;
    private VPCarouselItemView<T> next;

    @Override
    public float getPageWidth(int position) {
        // return horizontal percent (or precise pagesize)
        float percent = 0.2f;
        if (carousel.isMeasured()) {
            // The inner division is integer: a 1080 px carousel with 300 px covers gives 3, so the
            // width is 0.333. A carousel narrower than one cover gives 0, and the float division
            // then yields infinity. That result, like an exact fit that gives 1, is replaced by
            // 0.6.
            percent = 1F
                    / (carousel.getmWidth() / carousel.getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.carousel_cover_width));
            if (percent >= 1) {
                percent = 0.6f;
            }
        }
        return percent;
    }

    public int getFirstPage() {
        if (mIsCircular) {
            // Starts in the middle of the looped range so the user can scroll both ways: 5 items
            // give page 2500, which maps to item 0.
            return items.size() * LOOPS / 2;
        } else {
            return 0;
        }

    }

    public T getItem(int position) {
        int realPosition = position % items.size();
        return items.get(realPosition);
    }

    private VPCarouselItemView<T> getCoverView(int position) {
        // Returns null when no child carries that tag, for example a page outside the offscreen
        // limit.
        return (VPCarouselItemView<T>) carousel.findViewWithTag(position);
    }
}
