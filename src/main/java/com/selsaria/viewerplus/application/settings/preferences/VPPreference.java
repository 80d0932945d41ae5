/*
 * Styles a standard preference row. After the platform builds the row view, it recolors and
 * resizes the built-in title and summary text views. It keeps references to the row and to both
 * text views in protected fields, so subclasses can adjust them further once the view exists.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class VPPreference extends Preference {

    /**
     * Set only in onCreateView, so it stays null until the platform has asked this preference for
     * its view.
     */
    protected View mPreferenceView;
    protected TextView titleTextView;
    protected TextView summaryTextView;

    public VPPreference(Context context) {
        super(context);

    }

    public VPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public VPPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        mPreferenceView = v;

        titleTextView = (TextView) v.findViewById(android.R.id.title);
        // A row layout may lack a title or summary view, so each one is styled only when found;
        // setTextSize with a single argument takes scaled pixels.
        if (titleTextView != null) {
            titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
            titleTextView.setTextSize(16);
        }

        summaryTextView = (TextView) v.findViewById(android.R.id.summary);
        if (summaryTextView != null) {
            summaryTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
            summaryTextView.setTextSize(12);
        }

        return v;
    }


}
