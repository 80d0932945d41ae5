/*
 * Builds one archive row: a header inflated into this vertical layout, followed by a GridLayout
 * created in code whose column count comes from a resource. setItems fills the header with the
 * year and rebuilds the grid with one issue view per catalog item.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * One archive row: the year header followed by a grid of that year's issues.
 */
public class ArchiveViewGroup extends LinearLayout {

    private TextView mYearLabel;
    private GridLayout mFlowLayout;

    public ArchiveViewGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attached to this layout, so the header comes first and the grid added below follows it.
        LayoutInflater.from(context).inflate(R.layout.view_archive_section, this, true);
        mYearLabel = (TextView) findViewById(R.id.section_text);
        mFlowLayout = new GridLayout(context);
        mFlowLayout.setColumnCount(context.getResources().getInteger(R.integer.num_columns_archive_grid));
        // Full width, height grown to fit the rows the grid needs.
        addView(mFlowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItems(String yearLabel, List<ICatalogItem> items) {
        mYearLabel.setText(yearLabel);
        // Views from an earlier call are dropped, so the row can be rebound to a different year;
        // an empty list leaves only the header.
        mFlowLayout.removeAllViews();
        // Read once per call and handed to every issue view.
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        for (ICatalogItem item : items) {
            ArchiveIssueView issueView = new ArchiveIssueView(getContext());
            issueView.setItem(item, appId);
            mFlowLayout.addView(issueView);
        }
    }

    public ViewGroup getFlowLayout() {
        return mFlowLayout;
    }
}
