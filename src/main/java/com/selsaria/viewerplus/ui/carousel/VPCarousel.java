/*
 * A ViewPager that keeps eight pages alive on each side of the current one and draws each page
 * horizontally centred. Touches are shifted by the same amount so hits line up with the drawing.
 * Each measure pass records the width and sets the measured flag, which the adapter reads to size
 * its pages. A width change makes the adapter reload its pages, and a configuration change clears
 * the flag until the next measure.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;

public class VPCarousel extends ViewPager {

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    public final static int OFFSCREEN_PAGE_LIMIT = 8;

    int mWidth = 0;
    boolean measured = false;
    boolean alreadyCalled = false;

    public VPCarousel(Context context) {
        super(context);
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    public VPCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    // Page widths depend on the carousel width, so refresh the adapter when it changes
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldmWidth = mWidth;
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        measured = true;

        // The first measure also counts as a change, because mWidth starts at 0.
        if (mWidth != oldmWidth && getAdapter() != null) {
            XRLog.d("notifyDatasetChanged");
            getAdapter().notifyDataSetChanged();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    // Draws each child shifted so that it appears horizontally centered
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean r;
        canvas.save();
        final int xOffset = getXOffset(child);
        canvas.translate(xOffset, 0);
        r = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return r;
    }

    // Shifts touch coordinates to match the centered drawing
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean r;
        if (getChildCount() > 0) {
            // Every touch is shifted by the first child's offset.
            ev.setLocation(ev.getX() - getXOffset(getChildAt(0)), ev.getY());
            r = super.dispatchTouchEvent(ev);
        } else {
            r = super.dispatchTouchEvent(ev);
        }
        return r;
    }

    private int getXOffset(View child) {
        int carouselWidth = getWidth();
        int childWidth = child.getWidth();
        // A 1080 px carousel with a 400 px child gives 540 - 200 = 340. A child wider than the
        // carousel gives a negative shift.
        int offset = carouselWidth / 2 - childWidth / 2;

        return offset;
    }

    public boolean isMeasured() {
        return measured;
    }

    public int getmWidth() {
        return mWidth;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Until the next measure, the adapter falls back to its default page width.
        measured = false;
    }
}
