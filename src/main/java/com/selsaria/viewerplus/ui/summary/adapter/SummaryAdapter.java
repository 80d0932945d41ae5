/*
 * Flattens a list of sections into one list of articles for a parallax RecyclerView, one row per
 * article. The constructor records the index in arts where each section's first article lands and
 * maps section ids to sections; onBindViewHolderImpl uses both to show a section heading on the
 * first row of each section. Text views whose string fails the check are hidden.
 */
package com.selsaria.viewerplus.ui.summary.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.ui.summary.holder.SummaryViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import parallaxrecyclerview.ParallaxRecyclerAdapter;

public class SummaryAdapter extends ParallaxRecyclerAdapter<ISection> {

    /**
     * Row indexes that start a section. Sections with 3, 0 and 2 articles add 0, 3 and 3, leaving
     * {0, 3}, so the empty section gets no row of its own.
     */
    private HashSet<Integer> sections = new HashSet<>();
    /**
     * Keyed by section id so a row's heading title can be found from its article's section id.
     */
    private HashMap<Long,ISection> sectionsMapping = new HashMap<>();
    private IIssueManager issueManager;
    private List<IArticle> arts =  new ArrayList<>();
 
    public SummaryAdapter(List<ISection> data, Long issueId) {
        super(data);
        issueManager  = VPApplication.getInstance().getIssueManager();
        for (ISection s : data) {
            // arts.size() before adding is the index this section's first article will take.
            sections.add(arts.size());
            arts.addAll(issueManager.getIssue().getArticlesForSectionId(issueId,s.getSectionId()));
            sectionsMapping.put(s.getSectionId(),s);
        }
    }
    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<ISection> adapter, int position) {
        SummaryViewHolder holder = (SummaryViewHolder)viewHolder;

        String title = arts.get(position).getTitle();
        String author =  arts.get(position).getAuthor();
        String teaser = arts.get(position).getTeaser();

        setTextView(holder.title, title, false);
        setTextView(holder.author, author, true);
        setTextView(holder.teaser, teaser, false);

        // On section-start rows the separator is hidden only at row 0, so the first heading has no
        // line above it.
        if (sections.contains(new Integer(position))) {
            if (position == 0)
                holder.separator.setVisibility(View.GONE);
            else
                holder.separator.setVisibility(View.VISIBLE);

            // The article's section id must be present in sectionsMapping, which holds every
            // section passed to the constructor.
            String sectionName = sectionsMapping.get(arts.get(position).getSectionId()).getTitle();
            setTextView(holder.section, sectionName, false);
            holder.containerSection.setVisibility(View.VISIBLE);
        } else {
            holder.containerSection.setVisibility(View.GONE);
        }
    }

    private void setTextView(TextView tv, String s, boolean isAuthor) {
        // Strings that pass checkString are shown, others hide the view; an author "A" is shown as
        // " - A".
        if (VPStringUtilities.checkString(s, 1)) {
            if (isAuthor)
                tv.setText(" - " + s);
            else
                tv.setText(s);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }
 
    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<ISection> adapter, int viewType) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View summaryItem = inflater.inflate(R.layout.view_summary_item, viewGroup, false);
        return new SummaryViewHolder(summaryItem);
    }
 
    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<ISection> adapter) {
        // Counts article rows, not sections.
        return arts.size();
    }
}
