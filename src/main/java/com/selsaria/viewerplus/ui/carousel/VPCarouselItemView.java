/*
 * Base view for one carousel cover that draws its content scaled about its centre by a factor the
 * adapter updates as pages scroll. Subclasses build the content in init and fill it in setItem.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class VPCarouselItemView<T> extends LinearLayout {
    private float scale = VPCarouselAdapter.SMALL_SCALE;
    int position;

    public VPCarouselItemView(Context context) {
        super(context);
        init(context);
    }

    public VPCarouselItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from the constructor, before any subclass field initialisers have run.
     */
    protected abstract void init(Context context);

    public abstract void setItem(T item, float scale);

    public void setScaleBoth(float scale) {
        this.scale = scale;
        requestLayout();
        // Giving the layout a background makes it draw itself, so the scaling in onDraw takes
        // effect.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // For a 200 by 300 view at 0.8, the content shrinks around the point (100, 150).
        canvas.scale(scale, scale, w / 2, h / 2);
        super.onDraw(canvas);
    }

    public int getPosition() {
        return position;
    }
}
