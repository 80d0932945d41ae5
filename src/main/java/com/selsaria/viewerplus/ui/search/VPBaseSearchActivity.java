/*
 * Builds a search screen: it inflates a base layout with a progress bar, a no-result message and a
 * results container, and places an inflated SearchView inside the toolbar, which then becomes the
 * support action bar. SearchView events go to protected hooks (onSearchClick, onQueryTextChange,
 * onQueryTextSubmit, onCloseClick). Their default versions only log and hide the progress and
 * message views. Subclasses can override these hooks and use the show/hide helpers and
 * setContentResultView to display results. The result is preset to cancelled, and the home button
 * finishes the activity.
 */
package com.selsaria.viewerplus.ui.search;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

/**
 * Search activity base, that implements simple search interaction
 * like text modifications callbacks, close, open search, ... etc
 */
public class VPBaseSearchActivity extends AppCompatActivity {

    /**
     * These views are looked up from activity_search_base in onCreate, so every helper below that
     * touches them needs onCreate to have run first.
     */
    private ProgressBar progressBar;
    private TypefacedTextView searchAlertTxt;
    private LinearLayout containerSearchResults;
    protected SearchView mSearchView;
    protected Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ///////////////////////////////////////////////////
        //* create search view interface to interact
        setContentView(R.layout.activity_search_base);

        this.progressBar = ((ProgressBar) this.findViewById(R.id.search_progress));
        this.searchAlertTxt = ((TypefacedTextView) this.findViewById(R.id.search_alert_txt));
        this.containerSearchResults = ((LinearLayout) this.findViewById(R.id.container_search_results));

        // The view is inflated with no parent, so it gets no layout params from one. MATCH_PARENT
        // by WRAP_CONTENT toolbar params are set below before it is added.
        mSearchView = ((SearchView) getLayoutInflater().inflate(R.layout.view_search, null));

        //* update toolbar
        toolbar = (Toolbar) findViewById(R.id.material_toolbar);
        mSearchView.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT));
        // Clears the title so the search view is the only visible content of the toolbar.
        toolbar.setTitle("");
        toolbar.addView(mSearchView);
        // Must come before getSupportActionBar, which has no toolbar-based action bar to return
        // until this call.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitted queries are trimmed before reaching the hook, so "  news " arrives as
                // "news". Text changes are passed on untrimmed.
                return VPBaseSearchActivity.this.onQueryTextSubmit(query.trim());
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return VPBaseSearchActivity.this.onQueryTextChange(newText);
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true tells SearchView the close was handled, so it skips its own
                // clearing and collapsing.
                return VPBaseSearchActivity.this.onCloseClick();
            }
        });

        // Any exit that sets no other result, including the home button, reports RESULT_CANCELED
        // to the caller.
        setResult(RESULT_CANCELED);
    }


    /**
     * Views are appended, so repeated calls stack them in the container. Nothing in this class
     * removes them.
     */
    protected void setContentResultView(View v) {
        containerSearchResults.addView(v);
    }

    protected SearchView getSearchView() {
        return mSearchView;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected void onSearchClick() {
        XRLog.d("onSearchClick");
    }

    /**
     * With an empty query, the close button only hides the soft keyboard. With text present, it
     * hides the progress bar and no-result message instead.
     */
    protected boolean onCloseClick() {
        XRLog.d("onCloseClick");
        if (mSearchView.getQuery().length() == 0) {
            VPUtilities.hideSoftInput(mSearchView);
        } else {
            hideProgress();
            hideNoResultFoundMessage();
        }
        return true;
    }


    protected boolean onQueryTextChange(String newText) {
        XRLog.d("onQueryTextChange: " + newText);

        // clearResults here only hides the indicators. It does not touch the results container.
        if (newText.length() == 0) clearResults();

        hideProgress();
        hideNoResultFoundMessage();
        return true;
    }

    /**
     * Returning true marks the submit as handled, so SearchView does not run its default search
     * action.
     */
    protected boolean onQueryTextSubmit(String text) {
        XRLog.d("onQueryTextSubmit: " + text);
        hideProgress();
        hideNoResultFoundMessage();
        return true;
    }


    protected void clearResults() {
        XRLog.d("clearResults");

        searchAlertTxt.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    protected void showNoResultFoundMessage() {
        searchAlertTxt.setVisibility(View.VISIBLE);
    }

    protected void hideNoResultFoundMessage() {
        searchAlertTxt.setVisibility(View.GONE);
    }

    /**
     * The text is set independently of visibility, so showNoResultFoundMessage is still needed to
     * display it.
     */
    protected void setNoResultFoundMessageText(int stringResId) {
        searchAlertTxt.setText(stringResId);
    }

    protected void setNoResultFoundMessageText(String text) {
        searchAlertTxt.setText(text);
    }


    ///////////////////////////////////////////////////////
    //* Listener

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the screen with the cancelled result unless
            // one was set since.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
