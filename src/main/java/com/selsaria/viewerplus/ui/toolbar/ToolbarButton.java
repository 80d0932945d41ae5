package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Text button of the reader toolbars whose background follows its state.
 */
public class ToolbarButton extends Button {

    public ToolbarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Background from drawable ids for the normal, pressed, selected and disabled states; -1
     * leaves a state to the normal drawable.
     */
    public void setBackgroundDrawableSelector(int normal, int pressed, int selected, int disabled) {
        StateListDrawable states = new StateListDrawable();
        if (pressed != -1) {
            states.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(getContext(), pressed));
        }
        if (selected != -1) {
            states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(getContext(), selected));
        }
        if (disabled != -1) {
            states.addState(new int[]{-android.R.attr.state_enabled}, ContextCompat.getDrawable(getContext(), disabled));
        }
        states.addState(new int[]{}, ContextCompat.getDrawable(getContext(), normal));
        setBackground(states);
    }
}
