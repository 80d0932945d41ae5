/*
 * Shows adapter views one at a time as horizontally paged, zoomable pages, and routes touches
 * either to viewing gestures or to freehand drawing on the page views inside each child. In
 * viewing mode, the scale, double-tap and gesture detectors only add to the pending offsets
 * mXScroll/mYScroll and change mScaleFactor. onLayout applies those offsets, moves mCurrent when
 * the current view crosses mid-screen, and places the current view between its two neighbours.
 * Slides and flings drive a Scroller, and run() re-posts itself each frame to feed the Scroller's
 * movement into the same offsets. In drawing mode, pageHit converts event points into unscaled
 * page coordinates and feeds PageView stroke or delete calls, with an optional axis lock.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * run() is the animation step for flings and slides; it is posted to the view's message queue
 * rather than called directly.
 */
public class Reader extends AdapterView<Adapter>
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {
    /**
     * Duration in milliseconds passed to Scroller.startScroll when a view is slid back into place.
     */
    private static final int SCROLL_SPEED = 500;
    /**
     * onScale clamps the zoom to this range; a double-tap jumps straight to 3x.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;
    /**
     * Pixels between neighbouring children in continuous mode; otherwise both views' centring
     * offsets are added to it.
     */
    private static final int GAP = 3;
    /**
     * A fling only starts while the scroll origin lies within the scroll bounds widened by this
     * many pixels on each side.
     */
    private static final int FLING_MARGIN = 20;
    /**
     * Codes returned by directionOfTravel.
     */
    private static final int MOVING_DIAGONALLY = 0;
    private static final int MOVING_LEFT = 1;
    private static final int MOVING_RIGHT = 2;
    private static final int MOVING_UP = 3;
    private static final int MOVING_DOWN = 4;
    private Adapter mAdapter;
    /**
     * Bounds from the last onLayout; if they change, the next layout drops every child and
     * rebuilds around mCurrent.
     */
    int mLeft;
    int mRight;
    int mTop;
    int mBottom;
    private boolean mContinuousMode = true;
    /**
     * Adapter index of the displayed view; -1 until one is chosen, and setDisplayedViewIndex skips
     * onLeaveChild in that case.
     */
    private int mCurrent = -1;
    /**
     * Set when the index is chosen explicitly and cleared by onLayout; while set,
     * onConfigurationChanged keeps the index instead of remapping it for the new orientation.
     */
    private boolean mCurrentChanged = false;
    /**
     * Live children keyed by adapter index; after a layout only mCurrent and its two neighbours
     * remain.
     */
    private final SparseArray<View> mChildViews = new SparseArray<>(3);
    /**
     * Forces the next onLayout to discard all children and pending scroll.
     */
    private boolean mResetLayout;
    private Scroller mScroller;
    /**
     * Scroller position already applied, so run() can add only the change since the previous
     * frame.
     */
    private int mScrollerLastX;
    private int mScrollerLastY;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector doubleTapDetector;
    private float mScaleFactor = 1.0f;
    /**
     * Scroll not yet applied to child positions; onLayout adds it and sets it back to zero.
     */
    private int mXScroll;
    private int mYScroll;
    /**
     * True during a pinch; the plain gesture detector is skipped meanwhile.
     */
    private boolean mScaling;
    /**
     * Set when a pinch begins and cleared on ACTION_UP, so scroll and fling input is ignored for
     * the rest of that touch.
     */
    private boolean mScrollDisabled;
    /**
     * True from ACTION_DOWN to ACTION_UP in viewing mode; it keeps onLayout from snapping the view
     * into bounds and keeps run() from settling it.
     */
    private boolean mUserInteracting;
    /* Last touch position relative to the reader view, used when a stroke crosses to another page */
    private float mReaderViewPrevX;
    private float mReaderViewPrevY;
    // the previous coordinates when drawing
    private float mPrevTouchX;
    private float mPrevTouchY;
    // drawing parameters
    private static final float DRAWING_TOUCH_TOLERANCE = 7;
    private Mode mMode = Mode.VIEWING;
    /**
     * Axis chosen for the current stroke in manhattan mode; it stays UNKNOWN until the finger is
     * 40 px from the start.
     */
    private DrawDirection currentDirection = DrawDirection.UNKNOWN;
    private boolean manhattanMode = false;
    private boolean deleteMode = false;
    /**
     * Page receiving the current stroke; when the finger reaches the other page, the stroke is
     * split across both pages.
     */
    private PageView mPrevPageDrawing = null;
    /**
     * ACTION_DOWN position, used as the fixed coordinate for the manhattan axis lock.
     */
    private float startX, startY;
    /**
     * Latest event position, possibly snapped to the locked axis.
     */
    private float drawingX, drawingY;

    public Reader(Context context) {
        super(context);
        init(context);
    }

    public Reader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds three detectors that share this listener state; double-tap gets its own detector so
     * it can zoom without going through the scroll and fling callbacks.
     */
    private void init(Context context) {
        XRLog.d("init");
        mScroller = new Scroller(context);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, this);
        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                XRLog.d("onDoubleTap at " + e.getX() + ", " + e.getY());

                // When zoomed in, double-tap returns to MIN_SCALE. measure() runs onMeasure, which
                // re-measures each child at the new scale. The current child is placed at the
                // origin, and requestLayout lets onLayout snap it back into bounds.
                if (mScaleFactor > 1.0) {
                    View v = mChildViews.get(mCurrent);
                    Rect r = getScrollBounds(v);
                    Point corr = getCorrection(r);
                    mScaleFactor = MIN_SCALE;
                    measure((int) (getWidth() * mScaleFactor), (int) (getHeight() * mScaleFactor));
                    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                    requestLayout();
                } else {
                    // Zooms to 3x and places the child so that the tapped point, scaled by 3 from
                    // the reader's origin, lands at the screen centre, then pulls it back into the
                    // scroll bounds. Example with width 1000 and a child 3000 wide: a tap at x=50
                    // scales to 150, giving left=350; the bounds x range is [-2350,-350], so the
                    // correction is -350 and left becomes 0, leaving no blank strip.
                    PointF tapPoint = new PointF(e.getX(), e.getY());
                    final float scale = 3.0f;
                    View v = mChildViews.get(mCurrent);
                    int parentWidth = getWidth();
                    int parentHeight = getHeight();
                    int overSpillX = v.getMeasuredWidth();
                    int overSpillY = v.getMeasuredHeight();
                    mScaleFactor = scale;
                    measure((int) (getWidth() * mScaleFactor), (int) (getHeight() * mScaleFactor));
                    overSpillX = (int) (getWidth() * scale);
                    overSpillY = (int) (getHeight() * scale);
                    int childWidth = v.getMeasuredWidth();
                    int childHeight = v.getMeasuredHeight();
                    Point tapPointScaled = new Point((int) (tapPoint.x * scale), (int) (tapPoint.y * scale));
                    Point parentMid = new Point(parentWidth / 2, parentHeight / 2);
                    int currLeft = parentMid.x - tapPointScaled.x;
                    int currTop = parentMid.y - tapPointScaled.y;
                    int currRight = currLeft + childWidth;
                    int currBottom = currTop + childHeight;
                    Point correction = getCorrection(getScrollBounds(currLeft, currTop, currRight, currBottom));
                    currLeft += correction.x;
                    currTop += correction.y;
                    currRight += correction.x;
                    currBottom += correction.y;
                    Rect rect = new Rect(currLeft, currTop, currRight, currBottom);
                    v.layout(rect.left, rect.top, rect.right, rect.bottom);
                    invalidate();
                    // Settled only after the new layout has been posted, so the settle hook sees
                    // the zoomed geometry.
                    postSettle(v);
                }
                return super.onDoubleTap(e);
            }
        });
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Drops every child so the next layout builds new ones from the new adapter; mCurrent is kept.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * getSelectedView and setSelection are abstract in AdapterView; this view has no selection, so
     * they do nothing.
     */
    public View getSelectedView() {
        return null;
    }

    public void setSelection(int arg0) {
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    /**
     * Out-of-range indices are logged and ignored. mResetLayout makes the next onLayout rebuild
     * all children around the new index with zero scroll.
     */
    public void setDisplayedViewIndex(int i) {
        XRLog.d("setDisplayedViewIndex: " + i);
        if (0 <= i && i < mAdapter.getCount()) {
            if (mCurrent != -1) {
                onLeaveChild(mCurrent);
            }
            mCurrent = i;
            XRLog.d("setDisplayedViewIndex mCurrent " + mCurrent);
            mResetLayout = true;
            mCurrentChanged = true;
            requestLayout();
        } else {
            XRLog.e("setDisplayedViewIndex out of bounds!");
        }
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setManhattanMode(boolean manhattanMode) {
        this.manhattanMode = manhattanMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    public boolean isManhattanMode() {
        return manhattanMode;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * @return Pair of two IPage objects, NULL significant (no page on that side)
     */
    public Pair<IPage, IPage> getCurrentIPages() {
        // Each side of the pair is null when that PageView or its mPdfPage is absent, for example
        // a single page.
        ReaderView v = (ReaderView) mChildViews.get(mCurrent);
        Pair<IPage, IPage> pair;
        if (v != null) {
            PageView pl = v.getPageViewLeft();
            IPage left = null;
            if (pl != null && pl.mPdfPage != null)
                left = pl.mPdfPage.pageData;

            PageView pr = v.getPageViewRight();
            IPage right = null;
            if (pr != null && pr.mPdfPage != null)
                right = pr.mPdfPage.pageData;

            pair = new Pair<>(left, right);
        } else {
            XRLog.w("ReaderView is null!");
            pair = new Pair<>(null, null);
        }

        return pair;
    }

    public ReaderView getCurrentReaderView() {
        return (ReaderView) mChildViews.get(mCurrent);
    }

    /**
     * SparseArray keys come back in ascending order, so the list is sorted by adapter index and
     * normally holds at most three views.
     */
    public List<ReaderView> getCurrentReaderViews() {
        List<ReaderView> views = new ArrayList<ReaderView>();

        for (int i = 0 ; i < mChildViews.size() ; i++) {
            int key = mChildViews.keyAt(i);
            views.add((ReaderView) mChildViews.get(key));
        }

        return views;
    }

    public void setContinuousMode(boolean continuousMode) {
        mContinuousMode = continuousMode;
    }

    public boolean isContinuousMode() {
        return mContinuousMode;
    }

    /**
     * Works only if the neighbour already exists, which onLayout ensures for mCurrent±1. The slide
     * animates the whole row by the neighbour's correction; onLayout then advances mCurrent once
     * the old view passes mid-screen.
     */
    public void moveToNext() {
        View v = mChildViews.get(mCurrent + 1);

        if (v != null)
            slideViewOntoScreen(v);
    }

    public void moveToPrevious() {
        View v = mChildViews.get(mCurrent - 1);

        if (v != null)
            slideViewOntoScreen(v);
    }

    /**
     * Empty hooks for subclasses. onChildSetup runs on every getOrCreateChild; onMoveToChild and
     * onLeaveChild run around index changes; onSettle and onUnsettle mark motion ending and
     * starting; onNotInUse runs before a child is removed; onStartDraw runs before any stroke or
     * delete on a page.
     */
    protected void onChildSetup(int i, View v) {
    }

    protected void onMoveToChild(int i) {
    }

    protected void onLeaveChild(int i) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    protected void onNotInUse(View v) {
    }

    protected void onStartDraw(PageView pageView) {
    }

    /**
     * Stops any running fling or slide so the content stops under the finger.
     */
    public boolean onDown(MotionEvent arg0) {
        mScroller.forceFinished(true);
        return true;
    }

    /**
     * A horizontal fling turns the page only when the current view's edge in that direction is
     * already on screen. For example, MOVING_LEFT with bounds.left >= 0 means the right edge is
     * inside the screen, so the next view is slid in. Otherwise the fling pans within the scroll
     * bounds.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mScrollDisabled) {
            View v = mChildViews.get(mCurrent);

            if (v != null) {
                Rect bounds = getScrollBounds(v);

                switch (directionOfTravel(velocityX, velocityY)) {
                    case MOVING_LEFT:
                        if (bounds.left >= 0) {
                            View vl = mChildViews.get(mCurrent + 1);
                            if (vl != null) {
                                slideViewOntoScreen(vl);
                                return true;
                            }
                        }
                        break;
                    case MOVING_RIGHT:
                        if (bounds.right <= 0) {
                            View vr = mChildViews.get(mCurrent - 1);
                            if (vr != null) {
                                slideViewOntoScreen(vr);
                                return true;
                            }
                        }
                        break;
                }

                // The fling starts at (0,0) with the scroll bounds as its limits, so it stops at
                // the view's edges; run() turns its positions into mXScroll/mYScroll changes.
                mScrollerLastX = mScrollerLastY = 0;
                Rect expandedBounds = new Rect(bounds);
                expandedBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
                if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY) && expandedBounds.contains(0, 0)) {
                    mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right, bounds.top, bounds.bottom);
                    post(this);
                }
            }
        }

        return true;
    }

    public void onLongPress(MotionEvent arg0) {
    }

    /**
     * The distance passed in is the previous point minus the current one, so subtracting it moves
     * the content with the finger; the int fields drop the fractional part of each event.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScrollDisabled) {
            mXScroll -= distanceX;
            mYScroll -= distanceY;
        }

        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * Clamps the zoom, then moves the pending scroll so the focus point stays under the fingers. A
     * point f pixels into the view moves to f*factor when scaled, so the view shifts by f -
     * f*factor. With f=100 and factor 2, it shifts by -100. The child is resized on the next
     * measure.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        float previousScale = mScaleFactor;
        mScaleFactor = Math.min(Math.max(mScaleFactor * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
        float factor = mScaleFactor / previousScale;

        View v = mChildViews.get(mCurrent);
        if (v != null) {
            int viewFocusX = ((int) detector.getFocusX() - (v.getLeft() + mXScroll));
            int viewFocusY = ((int) detector.getFocusY() - (v.getTop() + mYScroll));
            mXScroll = (int) (mXScroll + (viewFocusX - viewFocusX * factor));
            mYScroll = (int) (mYScroll + (viewFocusY - viewFocusY * factor));
        }

        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;

        // Ignore any scroll amounts yet to be accounted for: the
        // screen is not showing the effect of them, so they can
        // only confuse the user
        mYScroll = mXScroll = 0;

        // Avoid jump at end of scaling by disabling scrolling
        // until next fling
        mScrollDisabled = true;
        return true;
    }

    /**
     * Back at minimum zoom the view is unsettled; the posted run() settles it again if no scroll
     * is running and the finger is up.
     */
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
        if (mScaleFactor == 1.0f) {
            View currentView = mChildViews.get(mCurrent);
            postUnsettle(currentView);
            this.post(this);
        }
    }

    /**
     * Always returns false, so events still reach the children; the Reader only watches the event
     * stream here.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DRAWING) {
            drawingX = event.getX();
            drawingY = event.getY();
            touchAction:
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    XRLog.d("ACTION DOWN : deleteMode=" + deleteMode + " manhattanMode=" + manhattanMode);
                    // In delete mode only ACTION_DOWN acts, removing paths at the touched page
                    // point.
                    if (deleteMode) { // if deleting
                        deletePathTest(drawingX, drawingY);
                    } else { // if drawing
                        drawingTouchStart(drawingX, drawingY);
                        startX = drawingX;
                        startY = drawingY;
                    }
                    break;
                case (MotionEvent.ACTION_MOVE):
                    if (!deleteMode) { // if drawing
                        // Axis lock: once a direction is known, the other coordinate is pinned to
                        // the start point. Before that, nothing is drawn until either offset
                        // reaches 40 px. Example: start (100,100), finger (130,150): |dy|=50 ≥ 40
                        // and |dx|<|dy|, so the stroke locks vertical and x snaps to 100.
                        if (manhattanMode) {
                            switch (currentDirection) {
                                case HORIZONTAL:
                                    drawingY = startY;
                                    break;
                                case VERTICAL:
                                    drawingX = startX;
                                    break;
                                case UNKNOWN:
                                    float x = startX - drawingX;
                                    float y = startY - drawingY;

                                    if (Math.abs(x) >= 40 || Math.abs(y) >= 40) {
                                        if (Math.abs(x) < Math.abs(y)) {
                                            // vertical direction
                                            currentDirection = DrawDirection.VERTICAL;
                                            drawingX = startX;
                                        } else {
                                            // horizontal direction
                                            currentDirection = DrawDirection.HORIZONTAL;
                                            drawingY = startY;
                                        }
                                    } else {
                                        // direction not decided yet: do not draw
                                        break touchAction;
                                    }
                            }
                            drawingTouchMove(drawingX, drawingY);
                        } else {
                            drawingTouchMove(drawingX, drawingY);
                        }
                    }
                    break;
                case (MotionEvent.ACTION_UP):
                    XRLog.d("ACTION UP : deleteMode=" + deleteMode + " manhattanMode=" + manhattanMode); // debug
                    if (!deleteMode) { // if drawing
                        if (manhattanMode) {
                            // Clears the lock so the next stroke picks its own direction.
                            currentDirection = DrawDirection.UNKNOWN;
                            startX = 0;
                            startY = 0;
                            drawingTouchUp(drawingX, drawingY);
                        } else {
                            drawingTouchUp(drawingX, drawingY);
                        }
                    }
                    break;
            }
        } else { // if viewing, deal with scroll, settling etc
            // The scale and double-tap detectors see every event; the scroll and fling detector is
            // skipped during a pinch so the two gestures do not fight.
            mScaleGestureDetector.onTouchEvent(event);
            doubleTapDetector.onTouchEvent(event);

            if (!mScaling) {
                mGestureDetector.onTouchEvent(event);
            }

            if ((event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
                mUserInteracting = true;
            } else {
                // On release, scrolling is enabled again, and if no fling is running the view
                // slides back into bounds. If no slide was needed the Scroller is still finished
                // and the view settles now; otherwise run() settles it when the animation ends.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mScrollDisabled = false;
                    mUserInteracting = false;

                    View v = mChildViews.get(mCurrent);
                    if (v != null) {
                        if (mScroller.isFinished()) {
                            slideViewOntoScreen(v);
                        }

                        if (mScroller.isFinished()) {
                            postSettle(v);
                        }
                    }
                }

                // Every non-down event asks for a layout so the pending scroll is applied.
                requestLayout();
            }
        }

        return false;
    }

    // convert event (x, y) coordinate -> PageView (x,y) coordinates
    private PointF convertCoord(float x, float y, PageView pageView) {
        PointF coord = null;
        ReaderView readerView = (ReaderView) getDisplayedView();
        if (readerView != null) {
            float xReaderView = x - readerView.getLeft();
            float yReaderView = y - readerView.getTop();
            if (pageView != null) {
                float xPageView = (xReaderView - pageView.getLeft()) / mScaleFactor;
                float yPageView = (yReaderView - pageView.getTop()) / mScaleFactor;
                coord = new PointF(xPageView, yPageView);
            }
        }
        return coord;
    }

    /**
     * The left page is tested first and wins if it matches. Coordinates are unscaled page units,
     * so strokes are stored independent of zoom. Returns null when neither page contains the
     * point; the reader-relative point is stored either way.
     */
    private PageHit pageHit(float x, float y) {
        PageHit hit = null;
        ReaderView readerView = (ReaderView) getDisplayedView();
        if (readerView != null) {
            float xReaderView = x - readerView.getLeft();
            float yReaderView = y - readerView.getTop();
            mReaderViewPrevX = xReaderView;
            mReaderViewPrevY = yReaderView;
            PageView pageViewLeft = readerView.getPageViewLeft();
            if (pageViewLeft != null) {
                float xPageView = (xReaderView - pageViewLeft.getLeft()) / mScaleFactor;
                float yPageView = (yReaderView - pageViewLeft.getTop()) / mScaleFactor;
                XRLog.d("start relative to LEFT PAGE: " + xPageView + ", " + yPageView);
                if (xPageView > 0 && yPageView > 0 && xPageView < (pageViewLeft.getRight() / mScaleFactor) && yPageView < (pageViewLeft.getBottom() / mScaleFactor)) {
                    XRLog.d("hit LEFT PAGE");
                    return new PageHit(xPageView, yPageView, pageViewLeft);
                }
            }
            PageView pageViewRight = readerView.getPageViewRight();
            if (pageViewRight != null) {
                float xPageView = (xReaderView - pageViewRight.getLeft()) / mScaleFactor;
                float yPageView = (yReaderView - pageViewRight.getTop()) / mScaleFactor;
                XRLog.d("start relative to RIGHT PAGE: " + xPageView + ", " + yPageView);
                if (xPageView > 0 && yPageView > 0 && xPageView < (pageViewRight.getWidth() / mScaleFactor) && yPageView < (pageViewRight.getHeight() / mScaleFactor)) {
                    XRLog.d("hit RIGHT PAGE");
                    hit = new PageHit(xPageView, yPageView, pageViewRight);
                }
            }
        }
        return hit;
    }

    private void deletePathTest(float x, float y) {
        PageHit pageHit = pageHit(x, y);
        if (pageHit != null && pageHit.pageView != null) {
            onStartDraw(pageHit.pageView);
            pageHit.pageView.deletePaths(new PointF(pageHit.x, pageHit.y));
            mPrevPageDrawing = pageHit.pageView;
        }
    }

    /**
     * If the touch misses both pages, mPrevPageDrawing stays null and later moves draw nothing
     * until the next ACTION_DOWN.
     */
    private void drawingTouchStart(float x, float y) {
        XRLog.d("drawingTouchStart: " + x + ", " + y);
        PageHit pageHit = pageHit(x, y);
        if (pageHit != null && pageHit.pageView != null) {
            onStartDraw(pageHit.pageView);
            pageHit.pageView.startDraw(pageHit.x, pageHit.y);
            mPrevPageDrawing = pageHit.pageView;
        }
    }

    /**
     * ax/ay hold the previous accepted point and are read before pageHit overwrites them. A move
     * outside both pages is dropped, though the tolerance reference still advances.
     */
    private synchronized void drawingTouchMove(float x, float y) {
        float dx = Math.abs(x - mPrevTouchX);
        float dy = Math.abs(y - mPrevTouchY);

        if (dx >= DRAWING_TOUCH_TOLERANCE || dy >= DRAWING_TOUCH_TOLERANCE) {
            mPrevTouchX = x;
            mPrevTouchY = y;

            float ax = mReaderViewPrevX;
            float ay = mReaderViewPrevY;

            PageHit pageHit = pageHit(x, y);
            if (pageHit != null) {
                if (pageHit.pageView == mPrevPageDrawing) {
                    pageHit.pageView.continueDraw(pageHit.x, pageHit.y);
                } else if (mPrevPageDrawing != null) {
                    PointF c1 = convertCoord(x, y, mPrevPageDrawing);
                    mPrevPageDrawing.continueDraw(c1.x, c1.y);

                    mPrevPageDrawing.stopDraw();

                    ReaderView readerView = (ReaderView) getDisplayedView();
                    PointF c2 = convertCoord(readerView.getLeft() + ax, readerView.getTop() + ay, pageHit.pageView);
                    onStartDraw(pageHit.pageView);

                    pageHit.pageView.startDraw(c2.x, c2.y);
                    pageHit.pageView.continueDraw(pageHit.x, pageHit.y);

                    mPrevPageDrawing = pageHit.pageView;
                }
            }
        }
    }

    /**
     * If the finger lifts outside both pages, both are stopped so no stroke is left open; the
     * touch state is then cleared for the next stroke.
     */
    private void drawingTouchUp(float x, float y) {
        XRLog.d("drawingTouchUp");

        ReaderView readerView = (ReaderView) getDisplayedView();
        if (readerView != null) {
            PageHit pageHit = pageHit(x, y);
            if (pageHit != null) {
                PageView pageView = pageHit.pageView;
                if (pageView != null) {
                    pageView.stopDraw();
                }
            } else {
                PageView pageViewLeft = readerView.getPageViewLeft();
                if (pageViewLeft != null) {
                    pageViewLeft.stopDraw();
                }
                PageView pageViewRight = readerView.getPageViewRight();
                if (pageViewRight != null) {
                    pageViewRight.stopDraw();
                }
            }
        }

        mPrevTouchX = 0;
        mPrevTouchY = 0;
        mPrevPageDrawing = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are re-measured on every pass so their size follows mScaleFactor.
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            measureChild(getChildAt(i));
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cleared here so a later configuration change remaps the index again.
        mCurrentChanged = false;
        View currentView = mChildViews.get(mCurrent);
        // On a reset or a bounds change, all children and pending scroll are dropped; the current
        // view is rebuilt below at its centred position, and the posted run() settles it.
        if (mResetLayout || mLeft != left || mTop != top || mRight != right || mBottom != bottom) {
            mResetLayout = false;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
            mYScroll = mXScroll = 0;

            int n = mChildViews.size();
            for (int i = 0; i < n; i++) {
                View v = mChildViews.valueAt(i);
                onNotInUse(v);
                removeViewInLayout(v);
            }

            mChildViews.clear();
            this.post(this);
        } else {
            // Switches page when the current view's right edge (plus its centring offset) passes
            // left of mid-screen, or its left edge passes right of it. Example: width 1000, view
            // 1000 wide at left 0 with offset 0, mXScroll=-600 gives 0+1000+0-1-600 = 399 < 500,
            // so mCurrent advances.
            if (currentView != null) {
                Point cvOffset = subScreenSizeOffset(currentView);
                if (currentView.getLeft() + currentView.getMeasuredWidth() + cvOffset.x - 1 + mXScroll < getWidth() / 2 && mCurrent + 1 < mAdapter.getCount()) {
                    postUnsettle(currentView);
                    onLeaveChild(mCurrent);
                    mCurrent++;
                    onMoveToChild(mCurrent);
                }

                if (currentView.getLeft() - cvOffset.x - 1 + mXScroll >= getWidth() / 2 && mCurrent > 0) {
                    postUnsettle(currentView);

                    onLeaveChild(mCurrent);
                    mCurrent--;
                    onMoveToChild(mCurrent);
                }
            }

            // Keys are collected first and removed afterwards, because removing from the
            // SparseArray while looping would shift its indices.
            int n = mChildViews.size();
            int[] forgetMe = new int[n];
            int c = 0;
            for (int i = 0; i < n; i++) {
                int ai = mChildViews.keyAt(i);
                if (ai < mCurrent - 1 || ai > mCurrent + 1) {
                    forgetMe[c++] = ai;
                }
            }

            for (int i = 0; i < c; i++) {
                int ai = forgetMe[i];
                View v = mChildViews.get(ai);
                onNotInUse(v);
                removeViewInLayout(v);
                mChildViews.remove(ai);
            }
        }

        /* Ensure current view is present */
        boolean notPresent = (mChildViews.get(mCurrent) == null);
        currentView = getOrCreateChild(mCurrent);
        Point cvOffset = subScreenSizeOffset(currentView);

        int cvRight;
        int cvLeft;
        int cvTop;
        int cvBottom;
        // A view that already existed keeps its position plus the pending scroll; a new one starts
        // at its centring offset.
        if (!notPresent) {
            /* Current view was present, and has been re-laid out so that its
             * base position means we can ignore the offset.
             */
            cvLeft = currentView.getLeft() + mXScroll;
            cvTop = currentView.getTop() + mYScroll;
        } else {
			/* Current view was not present. Use offset and pretend it was
			 * at the natural position so we can adjust it later.
			 */
            cvLeft = cvOffset.x;
            cvTop = cvOffset.y;
            onMoveToChild(mCurrent);
        }
        mYScroll = mXScroll = 0;

        // Scroll current view to ensure it appears as desired
        cvRight = cvLeft + currentView.getMeasuredWidth();
        cvBottom = cvTop + currentView.getMeasuredHeight();

        // When idle, the view is snapped fully into bounds. While dragging or animating, only a
        // view that fits vertically is corrected, keeping it vertically centred. Example: height
        // 1000, view 800 high at top 150: y bounds collapse to -50, so top becomes 100.
        if (!mUserInteracting && mScroller.isFinished()) {
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvRight += corr.x;
            cvLeft += corr.x;
            cvTop += corr.y;
            cvBottom += corr.y;
        } else if (currentView.getMeasuredHeight() <= getHeight()) {
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvTop += corr.y;
            cvBottom += corr.y;
        }

        currentView.layout(cvLeft, cvTop, cvRight, cvBottom);

        // The left neighbour ends gap pixels before the current view and is centred on it
        // vertically. In non-continuous mode, with both offsets 100, the gap is 3+200 = 203, so
        // each page sits a full screen apart.
        if (mCurrent > 0) {
            int gap = GAP;
            View lView = getOrCreateChild(mCurrent - 1);
            if (!mContinuousMode) {
                Point leftOffset = subScreenSizeOffset(lView);
                gap += leftOffset.x + cvOffset.x;
            }
            int lvRight = cvLeft - gap;
            int lvLeft = lvRight - lView.getMeasuredWidth();
            int lvTop = (cvBottom + cvTop - lView.getMeasuredHeight()) / 2;
            int lvBottom = (cvBottom + cvTop + lView.getMeasuredHeight()) / 2;

            lView.layout(lvLeft, lvTop, lvRight, lvBottom);
        }

        // Mirror of the left neighbour, placed after the current view's right edge.
        if (mCurrent + 1 < mAdapter.getCount()) {
            int gap = GAP;
            View rView = getOrCreateChild(mCurrent + 1);
            if (!mContinuousMode) {
                Point rightOffset = subScreenSizeOffset(rView);
                gap += cvOffset.x + rightOffset.x;
            }
            int rvLeft = cvRight + gap;
            int rvRight = rvLeft + rView.getMeasuredWidth();
            int rvTop = (cvBottom + cvTop - rView.getMeasuredHeight()) / 2;
            int rvBottom = (cvBottom + cvTop + rView.getMeasuredHeight()) / 2;

            rView.layout(rvLeft, rvTop, rvRight, rvBottom);
        }

        invalidate();
    }

    @Override
    protected synchronized void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        XRLog.d("onConfigurationChanged");

        // Resets zoom and, unless an index was set since the last layout, maps the index between
        // orientations with n pages per landscape spread. Portrait gets mCurrent*n-1, clamped at
        // 0; landscape gets (mCurrent+1)/n. With n=2, spread 3 maps to page 5, and page 5 maps
        // back to spread 3.
        int numPagesInLandscape = ReaderActivity.ReaderConfiguration.getNumPagesInLandscape();
        mScaleFactor = 1.0f;

        if (!mCurrentChanged) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCurrent = mCurrent * numPagesInLandscape - 1;
                if (mCurrent < 0) {
                    mCurrent = 0;
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mCurrent = (mCurrent + 1) / numPagesInLandscape;
            }
        }

        mCurrentChanged = false;

        // release old
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof ReaderView) {
                ReaderView rv = (ReaderView) v;
                rv.releaseResources();
            }
        }

        removeAllViewsInLayout();
        mChildViews.clear();
        requestLayout();
    }

    /**
     * The adapter is given no convertView, so views are never reused; onChildSetup runs even for
     * views that already exist.
     */
    private View getOrCreateChild(int i) {
        View v = mChildViews.get(i);
        if (v == null) {
            v = mAdapter.getView(i, null, this);
            addAndMeasureChild(i, v);
        }
        onChildSetup(i, v);
        return v;
    }

    private void addAndMeasureChild(int i, View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Adding with preventRequestLayout set avoids starting a new layout pass from inside
        // onLayout.
        addViewInLayout(v, 0, params, true);
        mChildViews.append(i, v);    // Record the view against it's adapter index
        measureChild(v);
    }

    /**
     * Fits the child's natural size inside the reader, then multiplies by the zoom. Example: a
     * 1080x1920 reader and a 600x800 child give scale min(1.8, 2.4) = 1.8, so 1080x1440 at zoom 1
     * and 2160x2880 at zoom 2.
     */
    private void measureChild(View v) {
		/* Ask the child how it would like to be laid out */
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		/* Scale so that the child fits inside this view */
        float scale = Math.min((float) getWidth() / (float) v.getMeasuredWidth(), (float) getHeight() / (float) v.getMeasuredHeight());

		/* Expand by the current zoom factor */
        int horizExpansion = (int) (v.getMeasuredWidth() * scale * mScaleFactor);
        int vertExpansion = (int) (v.getMeasuredHeight() * scale * mScaleFactor);

		/* Ask for the adjusted space */
        int hSpec = MeasureSpec.EXACTLY | horizExpansion;
        int vSpec = MeasureSpec.EXACTLY | vertExpansion;
        v.measure(hSpec, vSpec);
    }

    /**
     * Range of offsets that keep the view covering the screen on each axis. When the view is
     * smaller than the screen, min exceeds max and both collapse to their midpoint, the offset
     * that centres it.
     */
    private Rect getScrollBounds(int left, int top, int right, int bottom) {
        int xMin = getWidth() - right;
        int xMax = -left;
        int yMin = getHeight() - bottom;
        int yMax = -top;

        if (xMin > xMax) {
            xMin = xMax = (xMin + xMax) / 2;
        }

        if (yMin > yMax) {
            yMin = yMax = (yMin + yMax) / 2;
        }

        Rect rect = new Rect(xMin, yMin, xMax, yMax);
        return rect;
    }

    /**
     * Includes the pending scroll, so the bounds describe where the view would be after the next
     * layout.
     */
    private Rect getScrollBounds(View v) {
        return getScrollBounds(v.getLeft() + mXScroll, v.getTop() + mYScroll, v.getLeft() + v.getMeasuredWidth() + mXScroll, v.getTop() + v.getMeasuredHeight() + mYScroll);
    }

    /**
     * Clamps zero into the bounds on each axis, giving the smallest shift that brings the view
     * back in range; zero means no change is needed.
     */
    private Point getCorrection(Rect bounds) {
        return new Point(Math.min(Math.max(0, bounds.left), bounds.right), Math.min(Math.max(0, bounds.top), bounds.bottom));
    }

    /**
     * Nothing starts when no correction is needed, so the Scroller stays finished, which
     * onInterceptTouchEvent relies on to settle right away.
     */
    private void slideViewOntoScreen(View v) {
        Point corr = getCorrection(getScrollBounds(v));
        if (corr.x != 0 || corr.y != 0) {
            mScrollerLastY = 0;
            mScrollerLastX = 0;
            mScroller.startScroll(0, 0, corr.x, corr.y, SCROLL_SPEED);
            post(this);
        }
    }

    /**
     * Margin that centres a view smaller than the screen; zero on any axis where the view is as
     * large or larger.
     */
    private Point subScreenSizeOffset(View v) {
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0), Math.max((getHeight() - v.getMeasuredHeight()) / 2, 0));
    }

    /**
     * The dominant axis must exceed twice the other, otherwise the result is diagonal. Example:
     * vx=-900, vy=300 gives 900 > 600, so MOVING_LEFT; positive vx means moving right.
     */
    private static int directionOfTravel(float vx, float vy) {
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    /**
     * Checks there is still room to scroll in the fling's direction. MOVING_LEFT needs bounds.left
     * <= 0, meaning the right edge is not yet inside the screen. The default branch cannot be
     * reached from directionOfTravel's five results.
     */
    private static boolean withinBoundsInDirectionOfTravel(Rect bounds, float vx, float vy) {
        switch (directionOfTravel(vx, vy)) {
            case MOVING_DIAGONALLY:
                return bounds.contains(0, 0);

            case MOVING_LEFT:
                return bounds.left <= 0;

            case MOVING_RIGHT:
                return bounds.right >= 0;

            case MOVING_UP:
                return bounds.top <= 0;

            case MOVING_DOWN:
                return bounds.bottom >= 0;

            default:
                throw new NoSuchElementException();
        }
    }

    /**
     * Posted so the hook runs after the current event or layout has finished.
     */
    private void postSettle(final View v) {
        post(new Runnable() {
            public void run() {
                onSettle(v);
            }
        });
    }

    private void postUnsettle(final View v) {
        post(new Runnable() {
            public void run() {
                onUnsettle(v);
            }
        });
    }

    /**
     * Turns the Scroller's absolute position into the change since the last frame, adds it to the
     * pending scroll, lays out, and re-posts until the animation ends. It then settles the current
     * view unless the user is touching.
     */
    public void run() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;
            requestLayout();
            post(this);
        } else if (!mUserInteracting) {
			/* End of an inertial scroll and the user is not interacting.
			 * The layout is stable
			 */
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                postSettle(v);
            }
        }
    }

    /**
     * VIEWING routes touches to zoom and scroll; DRAWING routes them to page strokes or path
     * deletion.
     */
    public enum Mode {
        VIEWING,
        DRAWING
    }

    private enum DrawDirection {
        HORIZONTAL,
        VERTICAL,
        UNKNOWN
    }

    /**
     * Hit-test result: a point in unscaled page coordinates and the page it falls on.
     */
    private static class PageHit {
        float x;
        float y;
        PageView pageView;

        public PageHit(float x, float y, PageView pageView) {
            this.x = x;
            this.y = y;
            this.pageView = pageView;
        }
    }

}
