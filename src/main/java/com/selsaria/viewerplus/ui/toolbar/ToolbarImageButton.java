package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the reader toolbars. Its action comes from android:onClick in the layout.
 */
public class ToolbarImageButton extends ImageButton {

    public ToolbarImageButton(Context context) {
        super(context);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
