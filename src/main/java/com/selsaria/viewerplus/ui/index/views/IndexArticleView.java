/*
 * Row view for one article in the index: a section title with a separator, the article's title and
 * teaser, and a horizontal strip of page previews. The constructors inflate the row layout and
 * find the child views once. The adapter then calls setArticle on each bind, possibly on a
 * recycled instance, and picks showHeader or hideHeader depending on whether the row opens a
 * section.
 */
package com.selsaria.viewerplus.ui.index.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.index.adapters.ImageIndexAdapter;

import java.util.ArrayList;
import java.util.List;

public class IndexArticleView extends LinearLayout {

    private TextView    mArticleSection;
    private View        mArticleSeparator;
    private TextView    mArticleTitle;
    private TextView    mArticleTeaser;
    private RecyclerView recyclerView;

    public IndexArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	inflate(context, R.layout.view_index_article, this);
    	init(context);
    }

    public IndexArticleView(Context context) {
        super(context);
        inflate(context, R.layout.view_index_article, this);
        init(context);
    }

    private void init(Context context) {
    	mArticleSection   = (TextView)this.findViewById(R.id.index_article_header);
        mArticleSeparator = (View)this.findViewById(R.id.index_article_separator);
    	mArticleTitle     = (TextView)this.findViewById(R.id.index_article_title);
        mArticleTeaser    = (TextView)this.findViewById(R.id.index_article_teaser);
        recyclerView      = (RecyclerView)this.findViewById(R.id.recyclerview_index_pages_preview);

        // Declares that item changes do not alter the RecyclerView's own size, which lets it skip
        // a full relayout on such changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
    }

    public void setArticle(final IArticle article, ISection articleSection) {
        mArticleTitle.setText(article.getTitle());
        mArticleTeaser.setText(article.getTeaser());
        mArticleSection.setText(articleSection.getTitle());

        // The pages are looked up through the application's current issue, keyed by the article's
        // own issue id and article id.
        List<IPage> articlePages = VPApplication.getInstance().getIssueManager().getIssue().getPagesForArticleId(article.getIssueId(), article.getId());

        // A new adapter is set on every call, even when no pages come back. This keeps a recycled
        // row from showing the previous article's previews.
        if(articlePages != null){
            recyclerView.setAdapter(new ImageIndexAdapter(articlePages));
        }else{
            recyclerView.setAdapter(new ImageIndexAdapter(new ArrayList<IPage>()));
        }

    }

    public void showHeader() {
    	mArticleSection.setVisibility(View.VISIBLE);
        mArticleSeparator.setVisibility(View.VISIBLE);
    }

    public void hideHeader() {
    	// GONE rather than INVISIBLE, so rows that do not open a section take no space for the
    	// header.
    	mArticleSection.setVisibility(View.GONE);
        mArticleSeparator.setVisibility(View.GONE);
    }
}
