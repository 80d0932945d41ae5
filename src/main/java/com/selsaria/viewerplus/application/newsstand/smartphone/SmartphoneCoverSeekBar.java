package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Position indicator under the phone cover pager: the fragment moves it as the pager turns;
 * the user does not drag it.
 */
public class SmartphoneCoverSeekBar extends AppCompatSeekBar {

    public SmartphoneCoverSeekBar(Context context) {
        super(context);
    }

    public SmartphoneCoverSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartphoneCoverSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
