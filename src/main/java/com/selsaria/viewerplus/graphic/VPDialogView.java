package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical container drawn as a dialog box (white, rounded corners, raised) over the screen
 * behind it. A layout background given in XML takes its place.
 */
public class VPDialogView extends LinearLayout {

    public VPDialogView(Context context) {
        this(context, null);
    }

    public VPDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(6 * density);
            setBackground(background);
            setElevation(8 * density);
        }
    }
}
