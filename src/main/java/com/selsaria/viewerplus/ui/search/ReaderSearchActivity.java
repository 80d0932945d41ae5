/*
 * Searches the text of the issue currently open in the issue manager and returns a chosen page
 * position to the activity that started it. A term passed in the starting intent is placed in the
 * search view and submitted at once. Submitting a query of at least three characters tracks it,
 * splits it on spaces, asks the issue for matching article and page terms and lists them. Tapping
 * a result sets that page's position as the result and finishes; until then the result holds -1
 * with the last term.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.search.adapter.SearchAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReaderSearchActivity extends VPBaseSearchActivity {

    private SearchAdapter mSearchAdapter;
    private RecyclerView mSearchResultRecylerView;
    protected static final int SEARCH_EVENT_TRACK_DELAY = 3000;
    private String termSearched = "";


    /**
     * Reads the page position from the tapped view's tag under TAG_PAGE_POSITION, unboxes it to
     * int, stores it as the result and closes the activity.
     */
    private View.OnClickListener mOnSearchItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            setSearchResult((Integer) v.getTag(R.id.TAG_PAGE_POSITION), termSearched);
            finish();
        }
    };

    /**
     * Only sets the pending result; the caller receives it when the activity finishes. A position
     * of -1 means no page was chosen.
     */
    private void setSearchResult(int pagePosition, String termSearched) {
        Intent intent = new Intent();
        intent.putExtra("pagePosition", pagePosition);
        intent.putExtra("", termSearched);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentResultView(getLayoutInflater().inflate(R.layout.activity_search_reader, null));
        mSearchResultRecylerView = (RecyclerView) findViewById(R.id.recycler_view_search_result);
        Intent intent = getIntent();
        termSearched = intent.getStringExtra("");

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSearchResultRecylerView.setLayoutManager(llm);

        // When the intent supplies a term, the query is set without making the view submit it and
        // the search is run directly; otherwise only the hint is shown.
        if (VPStringUtilities.checkString(termSearched, 1))
        {
            mSearchView.setQuery(termSearched, false);
            onQueryTextSubmit(termSearched);
        }
        else
        {
            mSearchView.setQueryHint(getResources().getString(R.string.search_box_hint));
        }

        setNoResultFoundMessageText(R.string.search_no_result);
    }

    @Override
    protected boolean onQueryTextSubmit(String query) {

        // queries shorter than 3 characters are ignored
        XRLog.d("onQueryTextSubmit: " + query);
        // Queries that are null or under three characters, e.g. "ab", return true with the current
        // results left as they are.
        if (query == null || query.length() < 3)
            return true;

        showProgress();
        termSearched = query;
        // Presets the result to -1 with the new term, so leaving without tapping a result still
        // returns the term that was searched.
        setSearchResult(-1, termSearched);

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();

        VPApplication.getInstance().getVPTracker2().trackIssueTextSearch(issue.getCatalogItem(), query, SEARCH_EVENT_TRACK_DELAY);

        // Splitting on a single space turns "red car" into ["red", "car"]; both article and page
        // terms are looked up with the same term list and the open issue's catalog id.
        String[] termsArr = query.split(" ");
        ArrayList<String> terms = new ArrayList<String>();
        for (int i = 0; i < termsArr.length; i++) {
            terms.add(termsArr[i]);
        }
        List<IArticleTerm> articles = issue.getArticleTerms(issue.getCatalogItem().getId(), terms);
        List<IPageTerm> pages = issue.getPageTerms(issue.getCatalogItem().getId(), terms);

        mSearchAdapter = new SearchAdapter(this, articles, pages, mOnSearchItemClickListener);
        mSearchResultRecylerView.setAdapter(mSearchAdapter);

        hideProgress();
        if (mSearchAdapter.getItemCount() == 0)
            showNoResultFoundMessage();

        VPUtilities.hideSoftInput(mSearchView);

        return true;
    }

    /**
     * Resets the pending result to -1 with an empty term and installs an adapter with no articles
     * or pages.
     */
    @Override
    protected void clearResults() {
        super.clearResults();
        setSearchResult(-1, "");
        mSearchAdapter = new SearchAdapter(this, new ArrayList<IArticleTerm>(), new ArrayList<IPageTerm>(), mOnSearchItemClickListener);
        mSearchResultRecylerView.setAdapter(mSearchAdapter);
    }
}
