/*
 * Lays out one miniature per adapter item in a horizontal strip and handles taps itself. A tap
 * marks that miniature selected, scrolls it to the left edge and reports it to the listener given
 * to setOnItemSelectedListener, passing a null parent and the position as id.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip with one miniature per article. A tap selects the miniature and reports its
 * position to the listener (the parent passed is null, the id is the position).
 */
public class RichTextSlider extends HorizontalScrollView {

    private LinearLayout mContainer;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public RichTextSlider(Context context) {
        super(context);
        init();
    }

    public RichTextSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A HorizontalScrollView holds a single child, so every miniature goes into this one row.
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the row grow wider than the view, which is what makes it scroll.
        addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(RichtextSliderAdapter adapter) {
        // Every miniature is built up front and none is recycled, so a new adapter fully replaces
        // the old strip.
        mContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            View miniature = adapter.getView(i, null, mContainer);
            miniature.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedItem(position);
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(null, view, position, position);
                    }
                }
            });
            mContainer.addView(miniature);
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setSelectedItem(int position) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            // Exactly one child is selected when the position is in range; an out-of-range
            // position, such as -1, clears the selection.
            mContainer.getChildAt(i).setSelected(i == position);
        }
        if (position >= 0 && position < mContainer.getChildCount()) {
            // Scrolls so the chosen miniature's left edge meets the strip's left edge, as far as
            // the scroll range allows.
            smoothScrollTo(mContainer.getChildAt(position).getLeft(), 0);
        }
    }
}
