/*
 * Reads the issue, page and area ids from the launching intent; each is -1 when absent. It looks
 * up the matching extra in the issue the issue manager currently holds. It then reports start and
 * end of viewing to the tracker around each visible period of the screen.
 */
package com.selsaria.viewerplus.ui.extras.link;

import android.os.Bundle;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

/**
 * Web page of a link extra. The page itself is shown by VPWebViewActivity (extras "url" and
 * "label"); this screen adds the extra view tracking, START on resume and END on pause.
 */
public class VPExtraLinkActivity extends VPWebViewActivity {

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_AREA_ID = "areaId";

    private ICatalogItem mItem;
    private IExtra mExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long issueId = getIntent().getLongExtra(EXTRA_ISSUE_ID, -1);
        long pageId = getIntent().getLongExtra(EXTRA_PAGE_ID, -1);
        long areaId = getIntent().getLongExtra(EXTRA_AREA_ID, -1);
        // The catalog item comes from the issue currently held by the issue manager, not from the
        // issue id in the intent.
        mItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        mExtra = VPApplication.getInstance().getIssueManager().getIssue().getExtraForPageIdAndAreaId(issueId, pageId, areaId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When no extra was found, mExtra stays null and neither tracking call is made.
        if (mExtra != null) {
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(mItem, mExtra, VPTrackerInterface2.EventState.START);
        }
    }

    @Override
    protected void onPause() {
        if (mExtra != null) {
            // END is sent before super.onPause, closing the START sent in the matching onResume.
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(mItem, mExtra, VPTrackerInterface2.EventState.END);
        }
        super.onPause();
    }
}
