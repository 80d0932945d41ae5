/*
 * Builds the article index for the issue currently held by the application's issue manager, and
 * shows it in a list whose section header stays pinned at the top. Each constructor inflates the
 * layout and then runs init. init reads every section of that issue and gathers each section's
 * articles into an ordered map. It hands the map to an IndexArticleAdapter, which serves as both
 * the list's adapter and its scroll listener.
 */
package com.selsaria.viewerplus.ui.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.graphic.PinnedHeaderListView;
import com.selsaria.viewerplus.ui.index.adapters.IndexArticleAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndexView extends LinearLayout {

	private PinnedHeaderListView listView;
    IndexArticleAdapter adapter;
    private Context context;


    public IndexView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.view_index, this);
        init();
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.view_index, this);
        init();
    }

    private void init()
    {
    	listView = (PinnedHeaderListView)findViewById(R.id.index_article_list_view);
    	listView.setPinnedHeaderView(LayoutInflater.from(context).
	    	    inflate(R.layout.view_index_article_header, listView, false));
    	
	    IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
	    Long currentIssueId = issueManager.getIssue().getCatalogItem().getId();
	    List<ISection> sections = issueManager.getIssue().getSections(currentIssueId);
	    
	    // A LinkedHashMap keeps the sections in the order the issue returned them. The adapter
	    // numbers sections and lays out articles by this key order, so an unordered map would
	    // scramble which header goes with which rows.
	    Map<ISection, List<IArticle>> mapping = new LinkedHashMap<ISection, List<IArticle>>();
	    for (ISection section : sections) {
	    	List<IArticle> articles = issueManager.getIssue().getArticlesForSectionId(currentIssueId, section.getSectionId());
	    	mapping.put(section, articles);
	    }

        adapter = new IndexArticleAdapter(context, new TextView(context).getId(), mapping);
        listView.setAdapter(adapter);
        // The adapter must also receive scroll events, because its onScroll asks the list to
        // reconfigure the pinned header for the first visible row.
        listView.setOnScrollListener(adapter);
    }
}
