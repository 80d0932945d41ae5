/*
 * Styles a preference category header. onCreateView treats the platform-built header as a TextView
 * and gives it a fixed hex color, a 14 dp size and the "medium" typeface from the app font
 * manager. getView then resets the layout params so every header spans the list width and wraps
 * its content height.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selsaria.viewerplus.graphic.VPFontManager;

public class VPPreferenceCategory extends PreferenceCategory {

    public VPPreferenceCategory(Context context) {
        super(context);

    }

    public VPPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VPPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Typeface myTypeface = VPFontManager.getInstance(getContext()).getTypeFace("medium");
        // The cast assumes the inherited category view is a TextView; any other root view would
        // throw ClassCastException here.
        TextView categoryTitle = (TextView) super.onCreateView(parent);

        categoryTitle.setTextColor(Color.parseColor("#999999"));
        categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        categoryTitle.setTypeface(myTypeface);

        return categoryTitle;
    }


    @Override
    public View getView(View convertView, ViewGroup parent) {
        View v = super.getView(convertView, parent);
        // Replaces whatever layout params the recycled or freshly built view carried, so each
        // header row fills the full width of its list.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);

        return v;
    }
}
