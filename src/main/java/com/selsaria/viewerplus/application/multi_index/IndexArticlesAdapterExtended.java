/*
 * Turns the flat article list into rows that show the title and first page, and feeds the sticky
 * header decoration one header per run of articles with the same section id. The list must
 * therefore be grouped by section, or one section would get several headers. Header views differ
 * by device. On tablets only the section title is shown; elsewhere the header also has a page
 * label and a thumbnail loaded from the issue's page raster for the section's first page.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class IndexArticlesAdapterExtended extends IndexArticlesAdapter<IndexArticlesAdapterExtended.ArticleViewHolder>
        implements StickyRecyclerHeadersAdapter<IndexArticlesAdapterExtended.HeaderViewHolder>{


    Context context;

    public IndexArticlesAdapterExtended(Context applicationContext) {
        context = applicationContext;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_multi_index_article, parent, false);

        return new ArticleViewHolder(layout) {
        };
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        // getItem and lastArticles come from the IndexArticlesAdapter base class.
        IArticle article = getItem(position);

        holder.viewTitle.setText(article.getTitle());
        holder.viewPageNumber.setText(Integer.toString(article.getFirstPage()));

        // Both views are set in each branch because recycled holders keep the visibility from
        // their last bind.
        if(lastArticles.get(position)){
            holder.viewDivider.setVisibility(View.GONE);
            holder.articleDecorationBottom.setVisibility(View.VISIBLE);
        }
        else{
            holder.viewDivider.setVisibility(View.VISIBLE);
            holder.articleDecorationBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Consecutive articles with equal section ids share one header.
        return getItem(position).getSectionId();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view;

        // Must use the same tablet check as HeaderViewHolder, which looks up views by the layout
        // it expects.
        if(VPUtilities.isTablet())
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_header, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_multi_index_section, parent, false);

        return new HeaderViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        ISection section = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(getItem(position).getSectionId());
        holder.sectionName.setText(section.getTitle());

        // On tablets, sectionFirstPage and imageView are never looked up and stay null, so they
        // are only touched in this branch.
        if(!VPUtilities.isTablet()) {
            holder.sectionFirstPage.setText(context.getResources().getString(R.string.page)+ " " + section.getFirstPage());

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            Long currentIssueId = issueManager.getIssue().getCatalogItem().getId();

            String filePath = VPApplication.getInstance().getFileManager()
                    .getIssuePageRaster(currentIssueId, "30",
                            section.getFirstPage()).getAbsolutePath();

            holder.imageView.setImageResource(R.drawable.issue_placeholder);
            ImageLoader.getInstance().displayImage("file://" + filePath,
                    holder.imageView);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView sectionName;
        TextView sectionFirstPage;

        public HeaderViewHolder(View view){
            super(view);
            view.setClickable(true);

            if(VPUtilities.isTablet())
                sectionName = (TextView) view.findViewById(R.id.index_article_header);
            else {
                imageView = (ImageView) view.findViewById(R.id.index_thumbnail);
                sectionName = (TextView) view.findViewById(R.id.index_section_name);
                sectionFirstPage = (TextView) view.findViewById(R.id.index_section_page);
            }

        }
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {

        TextView viewTitle;
        TextView viewPageNumber;
        View viewDivider;
        LinearLayout articleDecorationBottom;



        public ArticleViewHolder(View view){
            super(view);
            view.setClickable(true);

            viewTitle = (TextView) view.findViewById(R.id.article_title);
            viewPageNumber = (TextView) view.findViewById(R.id.article_page_number);
            viewDivider = (View) view.findViewById(R.id.view_divider);
            articleDecorationBottom = (LinearLayout) view.findViewById(R.id.index_article_decoration_bottom);

        }
    }
}
