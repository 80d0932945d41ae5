/*
 * Draws a centred row of page bullets: setBulletNumber sets how many and asks for a new measure,
 * setSelectedBullet picks the white one, and onMeasure and onDraw work out the same row width from
 * the density-scaled radius and spacing.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of round bullets, one per page, centred in the view; the selected one is filled white,
 * the others grey.
 */
public class BulletsIndicatorView extends View {

    private int mBulletNumber;
    private int mSelectedBullet;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;

    public BulletsIndicatorView(Context context) {
        this(context, null);
    }

    public BulletsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius 4 dp and spacing 8 dp become pixels here; at density 2 that is 8 px and 16 px.
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mSpacing = 8 * density;
    }

    public void setBulletNumber(int bulletNumber) {
        mBulletNumber = bulletNumber;
        requestLayout();
        invalidate();
    }

    public void setSelectedBullet(int selectedBullet) {
        mSelectedBullet = selectedBullet;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 3 bullets at density 2 the row is 3*16 + 2*16 = 80 px plus padding; the max keeps
        // zero bullets from giving negative spacing.
        int width = (int) (mBulletNumber * 2 * mRadius + Math.max(0, mBulletNumber - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = mBulletNumber * 2 * mRadius + Math.max(0, mBulletNumber - 1) * mSpacing;
        // Padding is not used here: the row is centred in the full width, so in a 200 px view the
        // three centres fall at 68, 100 and 132.
        float x = (getWidth() - rowWidth) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mBulletNumber; i++) {
            // A selected index outside 0 to count-1 leaves every bullet grey.
            mPaint.setColor(i == mSelectedBullet ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mSpacing;
        }
    }
}
