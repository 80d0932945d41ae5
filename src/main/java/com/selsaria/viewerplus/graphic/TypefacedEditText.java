/*
 * Edit text whose constructors all end in init, which swaps in the typeface named by the XML
 * attributes while keeping the style, such as italic, already set.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A edit text drawn in the app's typeface (XML attribute vpTypeface, "medium" by default).
 */
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        this(context, null);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor the lookup is skipped and the platform font stays; a null current
        // typeface counts as normal style.
        if (!isInEditMode())
            setTypeface(VPFontManager.getTypeFace(context, attrs), getTypeface() != null ? getTypeface().getStyle() : 0);
    }
}
