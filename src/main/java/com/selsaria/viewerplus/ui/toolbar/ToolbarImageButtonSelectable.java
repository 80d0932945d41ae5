/*
 * Adds a selection marker to the toolbar image button. onDraw paints the normal button, then,
 * while isSelected() is true, fills a strip along the edge that mSelectionPosition picks. The
 * marker's colour and edge can change at any time, and each setter invalidates so the next draw
 * shows the change. setImageDrawableSelector builds a state-dependent icon from whichever
 * drawables are given.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

/**
 * Toolbar image button with a selected state: while selected it draws a coloured bar along one of
 * its edges (0 bottom, 1 top, 2 left, 3 right).
 */
public class ToolbarImageButtonSelectable extends ToolbarImageButton {

    /**
     * Marker thickness in dp; init turns it into pixels.
     */
    private static final int MARKER_SIZE_DP = 3;

    private Paint mSelectionPaint;
    /**
     * Starts at 0, the bottom edge.
     */
    private int mSelectionPosition = 0;
    private int mMarkerSize;

    public ToolbarImageButtonSelectable(Context context) {
        super(context);
        init();
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSelectionPaint = new Paint();
        mSelectionPaint.setColor(0xFF00A0E0);
        // Truncated to whole pixels: density 2.0 gives 6 px, and density 1.5 gives 4 (4.5
        // truncated).
        mMarkerSize = (int) (MARKER_SIZE_DP * getResources().getDisplayMetrics().density);
    }

    public void setSelectionMarkerColor(int color) {
        mSelectionPaint.setColor(color);
        invalidate();
    }

    public void setSelectionPosition(int position) {
        mSelectionPosition = position;
        invalidate();
    }

    /**
     * Builds the icon from drawable ids for the normal, pressed, selected and disabled states; -1
     * leaves a state to the normal drawable.
     */
    public void setImageDrawableSelector(int normal, int pressed, int selected, int disabled) {
        StateListDrawable states = new StateListDrawable();
        if (pressed != -1) {
            states.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(getContext(), pressed));
        }
        if (selected != -1) {
            states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(getContext(), selected));
        }
        if (disabled != -1) {
            // The negated attribute matches when the button is disabled.
            states.addState(new int[]{-android.R.attr.state_enabled}, ContextCompat.getDrawable(getContext(), disabled));
        }
        // StateListDrawable uses the first entry whose states match, so the catch-all empty set
        // must come last. A button that is both pressed and selected shows the pressed drawable.
        states.addState(new int[]{}, ContextCompat.getDrawable(getContext(), normal));
        setImageDrawable(states);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after the icon, so the marker lies on top of it.
        super.onDraw(canvas);
        if (isSelected()) {
            int w = getWidth();
            int h = getHeight();
            switch (mSelectionPosition) {
                case 1:
                    canvas.drawRect(0, 0, w, mMarkerSize, mSelectionPaint);
                    break;
                case 2:
                    canvas.drawRect(0, 0, mMarkerSize, h, mSelectionPaint);
                    break;
                case 3:
                    canvas.drawRect(w - mMarkerSize, 0, w, h, mSelectionPaint);
                    break;
                // Position 0 and any value other than 1, 2 or 3 draw the bottom bar.
                default:
                    canvas.drawRect(0, h - mMarkerSize, w, h, mSelectionPaint);
                    break;
            }
        }
    }
}
