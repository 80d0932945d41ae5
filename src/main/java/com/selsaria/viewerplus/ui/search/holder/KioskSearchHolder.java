/*
 * RecyclerView holder that looks up the issue card view once, in its constructor, so binding code
 * can reach it through the public field.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;

/**
 * Holder per le cardView
 */
public class KioskSearchHolder extends RecyclerView.ViewHolder {
    public IssueCardView issueCardView;

    public KioskSearchHolder(View cardView) {
        super(cardView);
        issueCardView = (IssueCardView) cardView.findViewById(R.id.issue_card_view);
    }
}
