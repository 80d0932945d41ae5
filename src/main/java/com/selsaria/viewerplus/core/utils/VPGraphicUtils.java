package com.selsaria.viewerplus.core.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

public class VPGraphicUtils {

    private static final float[] INVERT_MATRIX = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

    /**
     * Draws the view with its colours inverted (night mode), or as it is when restore is true.
     */
    public static void invertViewColor(View view, boolean restore) {
        if (restore) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(INVERT_MATRIX)));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }
}
