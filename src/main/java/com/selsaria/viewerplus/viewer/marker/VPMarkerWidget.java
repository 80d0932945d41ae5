/*
 * Sets up a selectable toolbar image button with a fixed look. Each of the three constructors
 * calls the matching superclass constructor and then the shared init. Init applies the selection
 * marker colour from resources, selection position 0 and a transparent background. It also sets
 * ScaleType.CENTER, so the icon is centred at its own size without scaling.
 */
package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;

public class VPMarkerWidget extends ToolbarImageButtonSelectable
{
    public VPMarkerWidget (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
        init (context);
    }

    public VPMarkerWidget (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        init (context);
    }

    public VPMarkerWidget (Context context)
    {
        super (context);
        init(context);
    }

    private void init (Context context)
    {
        this.setSelectionMarkerColor (ContextCompat.getColor (getContext (), R.color.corporate_selection));
        this.setSelectionPosition (0);
        this.setBackgroundColor (ContextCompat.getColor (getContext (), R.color.transparent));
        this.setScaleType (ImageView.ScaleType.CENTER);
    }
}
