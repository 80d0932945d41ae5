package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.ViewGroup;

/**
 * One child of the Reader: a single page, or two facing pages side by side. In the two-page form
 * both page views exist, and a side without a page (first spread, last spread) is an empty
 * PageView whose mPdfPage is null and which takes the size of the page beside it.
 */
public class ReaderView extends ViewGroup {

    PageView pageViewLeft;

    PageView pageViewRight;

    private Size mAvailableSize;

    public ReaderView(Context context, PDFPage page, Size availableSize, Reader reader) {
        super(context);
        mAvailableSize = availableSize;
        pageViewLeft = new PageView(context, page, reader);
        addView(pageViewLeft);
    }

    public ReaderView(Context context, PDFPage leftPage, PDFPage rightPage, Size availableSize, Reader reader) {
        super(context);
        mAvailableSize = availableSize;
        pageViewLeft = new PageView(context, leftPage, reader);
        pageViewRight = new PageView(context, rightPage, reader);
        addView(pageViewLeft);
        addView(pageViewRight);
    }

    public PageView getPageViewLeft() {
        return pageViewLeft;
    }

    public PageView getPageViewRight() {
        return pageViewRight;
    }

    /**
     * Size of a side in page units; an empty side copies the other one.
     */
    private Size sideSize(PageView side, PageView other) {
        if (side.mPdfPage != null) {
            return side.mPdfPage.pageSize;
        }
        if (other != null && other.mPdfPage != null) {
            return other.mPdfPage.pageSize;
        }
        return mAvailableSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size left = sideSize(pageViewLeft, pageViewRight);
        Size right = pageViewRight != null ? sideSize(pageViewRight, pageViewLeft) : null;

        float naturalWidth = left.width + (right != null ? right.width : 0);
        float naturalHeight = Math.max(left.height, right != null ? right.height : 0);

        int width;
        int height;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // The natural size gives the Reader the aspect ratio it scales to fit.
            width = (int) naturalWidth;
            height = (int) naturalHeight;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);

        float scale = width / naturalWidth;
        pageViewLeft.measure(MeasureSpec.makeMeasureSpec((int) (left.width * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (left.height * scale), MeasureSpec.EXACTLY));
        if (right != null) {
            pageViewRight.measure(MeasureSpec.makeMeasureSpec(width - pageViewLeft.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (right.height * scale), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int leftWidth = pageViewLeft.getMeasuredWidth();
        int leftTop = (height - pageViewLeft.getMeasuredHeight()) / 2;
        pageViewLeft.layout(0, leftTop, leftWidth, leftTop + pageViewLeft.getMeasuredHeight());
        if (pageViewRight != null) {
            int rightTop = (height - pageViewRight.getMeasuredHeight()) / 2;
            pageViewRight.layout(leftWidth, rightTop, leftWidth + pageViewRight.getMeasuredWidth(),
                    rightTop + pageViewRight.getMeasuredHeight());
        }
    }

    /**
     * Renders a sharp tile of the visible part of each zoomed page.
     */
    public void addHq() {
        pageViewLeft.addHq();
        if (pageViewRight != null) {
            pageViewRight.addHq();
        }
    }

    public void removeHq() {
        pageViewLeft.removeHq();
        if (pageViewRight != null) {
            pageViewRight.removeHq();
        }
    }

    public void releaseResources() {
        pageViewLeft.releaseResources();
        if (pageViewRight != null) {
            pageViewRight.releaseResources();
        }
    }
}
