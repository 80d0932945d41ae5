/*
 * Hosts the index fragment and turns an article pick into an activity result. The section to open
 * comes from the CURRENT_SECTION_ID intent extra, default -1, and reaches the fragment through its
 * arguments. While resumed, the activity listens for goto-page broadcasts, such as the one
 * FragmentMultiIndex sends on an article tap. On one, it returns the page position as
 * "pagePosition" with RESULT_OK and finishes.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

public class VPIndexActivityNew extends VPLifeCycleFragmentActivity {

    /**
     * One key serves both the incoming intent extra and the fragment's arguments bundle.
     */
    public static final String CURRENT_SECTION_ID = "CURRENT_SECTION_ID";

    long currentSectionID;

    private FragmentTransaction fm;

    private GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
        @Override
        public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {

            Intent intent = new Intent();
            // The result is one less than the page sent; for an article whose first page is 5, the
            // caller gets 4.
            intent.putExtra("pagePosition", pagePosition - 1);
            VPIndexActivityNew.this.setResult(RESULT_OK, intent);
            finish();
        }
    };

    protected TabLayout tabLayout;

    int[] tabTitleResources = {R.string.index_general};
    /**
     * The fragment instances are created once with the activity, so showFragment reuses them and
     * resets their arguments each time.
     */
    VPFragment fragmentsIndex[] = {new FragmentMultiIndex()};
    protected int lastTabSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 when the caller gave no section, which the fragment treats as no initial jump.
        currentSectionID = getIntent().getLongExtra(CURRENT_SECTION_ID, -1);

        setContentView(R.layout.activity_multi_index);

        setupActionBar();

        // Shows the fragment at lastTabSelected, which is 0 at creation and is the array's only
        // entry.
        showFragment(fragmentsIndex[lastTabSelected]);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onPrepareOptionsMenu = false;

        // The home (up) button acts like back; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                onPrepareOptionsMenu = true;
                break;
            default:
                onPrepareOptionsMenu = super.onOptionsItemSelected(item);
                break;
        }

        return onPrepareOptionsMenu;
    }

    protected int getTabsCount() {
        return tabTitleResources.length;
    }

    protected CharSequence getTabTitle(int position) {
        return getResources().getString(tabTitleResources[position]);
    }

    private void initTabs() {

        tabLayout = (TabLayout) findViewById(R.id.container_tab_layout);

        tabLayout.removeAllTabs();

        for(int i = 0; i < getTabsCount(); ++i)
            tabLayout.addTab(tabLayout.newTab().setText(getTabTitle(i)));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(fragmentsIndex[tab.getPosition()]);
                lastTabSelected = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        showFragment(fragmentsIndex[lastTabSelected]);
    }

    public void showFragment(VPFragment fragment) {

        Bundle bundle = new Bundle();
        // The arguments are set before the transaction commits, since the fragment reads them in
        // onCreateView.
        bundle.putLong(CURRENT_SECTION_ID, currentSectionID);

        fragment.setArguments(bundle);

        fm = getSupportFragmentManager().beginTransaction();

        fm.replace(R.id.main_fragment, fragment);
        fm.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register to GotoPage events
        mGotoPageReceiver.registerReceiver(this);

        // Reports each opening of the index to the tracker, together with the current issue's
        // catalog item.
        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_INDEX, catalogItem);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        mGotoPageReceiver.unregisterReceiver(this);
        super.onPause();
    }
}
