/*
 * Full-screen issue search that loads every issue for the configured app id into an
 * IssueSearchResultAdapter shown in a grid. Typing in the search field narrows that adapter's list
 * by label. The text watcher runs a search once the text is longer than two characters and
 * restores the full list otherwise, while the clear button empties the field. Taps on result cards
 * arrive through the IIssueActions methods, each delegating to the application's issue actions
 * controller with this activity as context. Up navigation in the action bar behaves like Back.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;
import java.util.Map;

public class IssueSearchActivity extends Activity implements IIssueActions {

    private MenuItem mSearchItem = null;
    private IssueSearchResultAdapter adapter;

    private GridView resultsGridView;

    private Button clearBtn;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_issue);
        // getActionBar can return null, for example when the theme has no action bar, so up
        // navigation is enabled only when a bar exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Smartphones are locked to portrait; other devices keep their default orientation
        // handling.
        if (VPUtilities.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        resultsGridView = (GridView) findViewById(R.id.results_grid);
        clearBtn = (Button) findViewById(R.id.issue_search_clear);
        searchText = (EditText) findViewById(R.id.issue_search_text);
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        // The adapter receives the full issue list once; later searches filter inside the adapter
        // and never reload the catalog.
        List<ICatalogItem> issues = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getAllIssues(appId);
        adapter = new IssueSearchResultAdapter(this, 0, issues);

        resultsGridView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count is re-read from the integer resource so that the value for the new
        // configuration applies.
        resultsGridView.setNumColumns(getResources().getInteger(R.integer.issue_search_grid_rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both listeners are attached here rather than in onCreate, so they only become active
        // once the system builds the options menu. The menu itself gets no items, and true is
        // returned so it is still displayed.
        clearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field also fires onTextChanged with length 0, which clears results;
                // the explicit clearResults then resets the list once more.
                searchText.setText("");
                clearResults();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                XRLog.v("onTextChanged: %s count %d", s, count);
                // Searches start at three characters. For example, "ab" restores the full list,
                // "abc" filters by that substring, and deleting back to two characters restores
                // everything.
                if (s.length() > 2) {
                    performSearch(s);
                } else {
                    clearResults();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                XRLog.v(String.format("beforeTextChanged - Start: %d Count %d After %d", start,
                        count, after));
            }

            @Override
            public void afterTextChanged(Editable s) {
                XRLog.v("afterTextChanged");
            }
        });

        return true;
    }

    private void performSearch(CharSequence s) {
        adapter.performSearch(s.toString());
    }

    private void clearResults() {
        adapter.clearResults();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the home (up) button has behaviour, mapped to onBackPressed. True is returned for
        // every item, so each selection is reported as handled.
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    // IIssueActions: the result cards' actions go to the application's controller.
    @Override
    public void readIssue(View v, String appId, ICatalogItem item) {
        // Each action passes this activity as the context, along with the tapped view, app id and
        // item.
        VPApplication.getInstance().getIssueActionsController().readIssue(this, v, appId, item);
    }

    @Override
    public void deleteIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().deleteIssue(this, v, appId, item);
    }

    @Override
    public void subscribe(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().subscribe(this, v, appId, item);
    }

    @Override
    public void previewIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().previewIssue(this, v, appId, item);
    }

    @Override
    public void showSummary(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().showSummary(this, v, appId, item);
    }

    @Override
    public void downloadIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().downloadIssue(this, v, appId, item);
    }

    @Override
    public void interruptDownload(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().interruptDownload(this, v, appId, item);
    }

    @Override
    public void resumeDownload(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().resumeDownload(this, v, appId, item);
    }

    @Override
    public void purchaseIssue(View v, String appId, ICatalogItem item) {
        VPApplication.getInstance().getIssueActionsController().purchaseIssue(this, v, appId, item);
    }

    @Override
    public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> properties) {
        // The properties map is forwarded unchanged alongside the usual arguments.
        VPApplication.getInstance().getIssueActionsController().showMonohead(this, v, appId, item, properties);
    }
}
