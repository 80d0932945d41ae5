/*
 * Base class for tray sections, whose subclasses decide how to hide and show. The abstract methods
 * are package-private, so only subclasses in this package can implement them.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractTraySectionView extends LinearLayout {

	public AbstractTraySectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTraySectionView(Context context) {
		super(context);
	}

	abstract void hide();

	abstract void show();
}
