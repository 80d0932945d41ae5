package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button showing an image beside its text: the image is the button's compound drawable
 * (android:drawableLeft/Top in XML), the text is drawn in the app's typeface.
 */
public class ImageTextButton extends TypefacedButton {

    public ImageTextButton(Context context) {
        super(context);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
