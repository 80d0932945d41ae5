/*
 * ViewPager subclass whose two constructors forward to ViewPager and also keep the given Context
 * in a field; no paging behaviour is changed.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SmartphoneCoverViewPager extends ViewPager {

    private Context context;

    public SmartphoneCoverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SmartphoneCoverViewPager(Context context) {
        super(context);
        this.context = context;
    }
}
