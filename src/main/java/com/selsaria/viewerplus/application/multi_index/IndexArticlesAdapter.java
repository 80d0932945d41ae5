/*
 * Keeps the article list of a multi-section index and, for each position, a flag telling whether
 * that article closes its section, so subclasses can style the last row of each section from
 * lastArticles while reading rows through getItem.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.support.v7.widget.RecyclerView;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the index articles. lastArticles tells, per position, whether the article is the
 * last one of its section.
 */
public abstract class IndexArticlesAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Only grows: addAll appends, and nothing here removes or replaces articles.
     */
    private List<IArticle> mArticles = new ArrayList<IArticle>();

    /**
     * Parallel to mArticles, index for index. Example: section ids A, A, B give false, true, true.
     */
    protected List<Boolean> lastArticles = new ArrayList<Boolean>();

    public void addAll(List<IArticle> articles) {
        mArticles.addAll(articles);
        // Rebuilt over the whole list because appending can change the flag of the old last
        // article when the new first one shares its section.
        lastArticles.clear();
        for (int i = 0; i < mArticles.size(); i++) {
            // The size check comes first, so the last index never reads get(i + 1).
            boolean last = i == mArticles.size() - 1
                    || !mArticles.get(i).getSectionId().equals(mArticles.get(i + 1).getSectionId());
            lastArticles.add(last);
        }
        notifyDataSetChanged();
    }

    public IArticle getItem(int position) {
        return mArticles.get(position);
    }

    @Override
    public int getItemCount() {
        return mArticles.size();
    }
}
