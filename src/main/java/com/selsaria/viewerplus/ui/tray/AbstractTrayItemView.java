/*
 * Declares the base class for tray row views. Subclasses take a section item plus a string, show
 * or hide a header, switch between selected and unselected states, and react to a click. Both
 * constructors only forward to LinearLayout.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

public abstract class AbstractTrayItemView extends LinearLayout {

	public AbstractTrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTrayItemView(Context context) {
		super(context);
	}

	public abstract void showHeader();

	public abstract void hideHeader();

	public abstract void setFeature(ISectionItem menu, String richRow);

	public abstract void setSelected();

	public abstract void setUnselected();

	public abstract void handleClick(View view);

}
