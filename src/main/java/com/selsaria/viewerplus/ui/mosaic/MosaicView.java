/*
 * Shows every page of the current issue as a grid of two-page spreads, with the column count read
 * from integer resources for portrait or landscape. init picks the column count and loads the
 * issue's pages into a MosaicDoublePageAdapter. When a page position was passed in, it also
 * scrolls the grid to the matching cell. A configuration change re-picks the column count for the
 * new orientation.
 */
package com.selsaria.viewerplus.ui.mosaic;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.mosaic.adapters.MosaicDoublePageAdapter;

import java.util.List;

public class MosaicView extends LinearLayout {
	
    private static final int NUM_COLUMNS_PORTRAIT_RES = R.integer.mosaic_num_columns_portrait;
	private static final int NUM_COLUMNS_LANDSCAPE_RES = R.integer.mosaic_num_columns_landscape;
	private MosaicDoublePageAdapter mosaicAdapter;
	private Context context;
	private GridView mosaicView;
	/**
	 * -1 means no cell is selected; the AttributeSet constructor leaves it at -1.
	 */
	private int pagePosition = -1;
	    
	public MosaicView(Context context, int pagePosition) {
        super(context);
        this.context = context;
        // Assigned before init, because init reads it to pick the starting cell.
        this.pagePosition = pagePosition;
        inflate(context, R.layout.activity_mosaic_view, this);
        init();
    }
	
    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.activity_mosaic_view, this);
        init();
    }

    /**
     * init has already run by the time this can be called, and init is the only reader, so a new
     * value here moves no selection.
     */
    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }
    
    private void init() {
        mosaicView = (GridView)findViewById(R.id.mosaic_grid);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
        } else {
        	mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
        }
        Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
        mosaicAdapter = new MosaicDoublePageAdapter(context,  new TextView(context).getId(), pages);
        mosaicView.setAdapter(mosaicAdapter);
        if(pagePosition != -1) {
        	// Integer division maps a position onto two-per-cell grid indices; for example,
        	// position 5 selects cell 2.
        	mosaicView.setSelection(pagePosition/2);
    	}
    }

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // Same test as in init, so the column count follows the new orientation without rebuilding
	    // the view.
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
        } else {
        	mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
        }
	}    
}
