/*
 * Serves a flat page list to a grid as two-page spreads. Cell 0 holds only the first page, on the
 * right, and each later cell pairs the next two pages. getCount reports cells rather than pages.
 * getView asks getLeftPage and getRightPage for the pair, and either of them may return null.
 */
package com.selsaria.viewerplus.ui.mosaic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.mosaic.views.MosaicDoublePageView;

import java.util.List;

public class MosaicDoublePageAdapter extends ArrayAdapter<IPage>{

	private List<IPage> pages;

	public MosaicDoublePageAdapter(Context context, int textViewResourceId, List<IPage> objects) {
		super(context, textViewResourceId, objects);
		pages = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MosaicDoublePageView view;
		if(convertView == null) {
			view = new MosaicDoublePageView(parent.getContext());
			IPage leftPage = getLeftPage(position);
			IPage rightPage = getRightPage(position);
			view.setPage(leftPage,rightPage);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			view = (MosaicDoublePageView) convertView;
			view.reset();
			IPage leftPage = getLeftPage(position);
			IPage rightPage = getRightPage(position);
			view.setPage(leftPage,rightPage);
		}
		return view;
	}

	@Override
	public IPage getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public int getCount() {
		int pageCount = pages.size();
		int result = 0;
		// Both branches give floor(n/2)+1 cells. Four pages give 3 cells: p0 alone, p1 with p2,
		// and p3 alone. Five pages also give 3 cells, the last holding p3 and p4.
		if (pageCount %2 == 0) {
			result = pageCount/2 + 1;
	    } else {
	    	result =  (pageCount-1)/2 + 1;
	    }
		return result;
	}
	private IPage getLeftPage(int position) {
		if(position == 0) {
			return null;
		} else {
			// For example, cell 2 takes index 3 on the left and index 4 on the right; cell 0 has
			// no left page.
			return pages.get(position*2 - 1);
		}
	}
	
	private IPage getRightPage(int position) {
		// Null once the right index passes the end, as for the last cell when the page count is
		// even.
		if(position*2 >= pages.size()) {
			return null;
		} else {
			return pages.get(position*2);
		}
	}

}
