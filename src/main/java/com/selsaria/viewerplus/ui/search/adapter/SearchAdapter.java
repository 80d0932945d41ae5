/*
 * Lists search hits for the current issue in a RecyclerView: matching articles first, grouped
 * under section titles, then matching pages. The constructor resolves each article term to its
 * article and section through the application's issue manager and groups terms by section. It then
 * sorts the sections and flattens them into arts, recording in sectionIndex where each section
 * starts. Binding looks the article or page up again, toggles section titles, separators and the
 * pages header by position, and tags each row with a zero-based page index for the shared click
 * listener.
 */
package com.selsaria.viewerplus.ui.search.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.search.holder.SearchViewArticleHolder;
import com.selsaria.viewerplus.ui.search.holder.SearchViewPageHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ITEM_ARTICLE_TYPE = 1;
    private static final int ITEM_PAGE_TYPE = 2;

    private Context context;
    private List<IPageTerm> pages;
    /**
     * Article terms reordered by sorted section. sectionIndex holds the arts position of each
     * section's first term. For example, section A with 2 terms and B with 3 give 5 entries in
     * arts and a sectionIndex of [0, 2].
     */
    private LinkedList<IArticleTerm> arts;
    private ArrayList<Integer> sectionIndex;
    private View.OnClickListener onClickListener;

    /**
     * The pages list is kept as given, while article terms are copied into a new ordered list. An
     * issue must be loaded and every term's article id must resolve, because the article's section
     * id is read without a null check.
     */
    public SearchAdapter(Context context, List<IArticleTerm> articles, List<IPageTerm> pages, View.OnClickListener onClickListener) {
        this.context = context;
        this.pages = pages;
        this.onClickListener = onClickListener;
        this.sectionIndex = new ArrayList<>();
        // LinkedHashMap keeps sections in first-seen order and accepts a null key. Articles whose
        // section id finds no section are therefore grouped together under null. park mirrors the
        // keys as a sortable list.
        LinkedHashMap<ISection, List<IArticleTerm>> map = new LinkedHashMap<>();
        LinkedList<ISection> park = new LinkedList<>();

        for (IArticleTerm term : articles) {
            IArticle a = VPApplication.getInstance().getIssueManager().getIssue().getArticleForId(VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId(),
                    term.getArticleId());
            ISection section = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(a.getSectionId());

            // A section gets its list and park entry only once. Later terms for it are appended,
            // keeping their original order within the section.
            if (map.get(section) == null) {
                map.put(section, new ArrayList<IArticleTerm>());
                park.add(section);
            }
            map.get(section).add(term);
        }

        // Collections.sort is stable, so sections the comparator calls equal keep their first-seen
        // order.
        Collections.sort(park, new SectionComparator());
        arts = new LinkedList<>();

        // remember the position of the first article of each section
        for (ISection s : park) {
            sectionIndex.add(arts.size());
            arts.addAll(map.get(s));
        }
    }

    /**
     * Logs each section's id, title and first page.
     */
    private void printParkList(LinkedList<ISection> park) {
        for (ISection s : park) {
            XRLog.d("Park - section id: " + s.getSectionId() + " section title: " + s.getTitle() + " section first page: " + s.getFirstPage());
        }
    }

    /**
     * Logs each term, prefixed "Before - " when the flag is true and "After - " otherwise.
     */
    private void printArticleList(List<IArticleTerm> articles, boolean defaultList) {
        for (IArticleTerm term : articles) {
            XRLog.d((defaultList ? "Before - " : "After - ") + "ArticleId: " + term.getArticleId() + " Name term: " + term.getName());
        }
    }

    /**
     * Inflates the article or page row layout by view type. Both holders also receive the
     * adapter's context.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;
        switch (viewType) {
            case ITEM_ARTICLE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_search_result_item_article, parent, false);
                holder = new SearchViewArticleHolder(context, v);
                break;
            case ITEM_PAGE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_search_result_item_page, parent, false);
                holder = new SearchViewPageHolder(context, v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Article positions index arts directly. Page positions are offset by arts.size(), so with
        // 5 articles, position 7 shows pages.get(2).
        switch (getItemViewType(position)) {
            case ITEM_ARTICLE_TYPE:
                SearchViewArticleHolder articleHolder = (SearchViewArticleHolder) holder;
                IArticle a = VPApplication.getInstance().getIssueManager().getIssue()
                        .getArticleForId(VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId(),
                                arts.get(position).getArticleId());

                XRLog.d("IArticle a: " + a.toString());

                ISection section = VPApplication.getInstance().getIssueManager().getIssue().getSectionsForId(a.getSectionId());

                // display section title on the first article of the section, otherwise hide it
                if (sectionIndex.contains(position)) {
                    // A null section is the group whose section id matched nothing. It sorts last
                    // and is titled with the search_other_articles string.
                    if (section == null) {
                        articleHolder.section.setText(context.getResources().getString(R.string.search_other_articles));
                    } else {
                        articleHolder.section.setText(section.getTitle());
                    }
                    articleHolder.section.setVisibility(View.VISIBLE);
                } else {
                    articleHolder.section.setVisibility(View.GONE);
                }

                // A separator closes each section on the row before the next section's first row
                // and on the last article. With sectionIndex [0, 2] and 5 articles, that is
                // positions 1 and 4.
                boolean isSectionSeparatorShown = sectionIndex.contains(position + 1);

                if (isSectionSeparatorShown || position == arts.size() - 1) {
                    articleHolder.separator.setVisibility(View.VISIBLE);
                } else {
                    articleHolder.separator.setVisibility(View.GONE);
                }

                // Update content
                if (VPStringUtilities.checkString(a.getTitle(), 1)) {
                    articleHolder.title.setText(a.getTitle());
                    articleHolder.title.setVisibility(View.VISIBLE);
                    if (VPStringUtilities.checkString(a.getAuthor(), 1)) {
                        if (VPUtilities.isSmartphone()) {
                            articleHolder.container.setOrientation(LinearLayout.VERTICAL);
                            articleHolder.author.setText(a.getAuthor());
                        } else {
                            articleHolder.container.setOrientation(LinearLayout.HORIZONTAL);
                            articleHolder.author.setText(" - " + a.getAuthor());
                        }
                        articleHolder.author.setVisibility(View.VISIBLE);
                    } else {
                        articleHolder.author.setVisibility(View.GONE);
                    }
                } else {
                    articleHolder.title.setVisibility(View.GONE);
                }

                if (VPStringUtilities.checkString(a.getTeaser(), 1)) {
                    articleHolder.teaser.setText(a.getTeaser());
                    articleHolder.teaser.setVisibility(View.VISIBLE);
                } else {
                    articleHolder.teaser.setVisibility(View.GONE);
                }

                // The tag holds a zero-based page index for the shared listener, so an article
                // whose first page is 3 is tagged 2.
                articleHolder.itemView.setOnClickListener(onClickListener);
                articleHolder.itemView.setTag(R.id.TAG_PAGE_POSITION, a.getFirstPage() - 1);

                XRLog.d("a.getFirstPage(): " + (a.getFirstPage() - 1));

                break;

            case ITEM_PAGE_TYPE:
                SearchViewPageHolder pageHolder = (SearchViewPageHolder) holder;

                IPage p = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(
                        VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId(),
                        pages.get(position - arts.size()).getPageId()
                );

                // display the pages header on the first page result, with a separator only if articles precede it
                if (position == arts.size()) {
                    pageHolder.header.setVisibility(View.VISIBLE);

                    if (arts.size() == 0) {
                        pageHolder.separator.setVisibility(View.GONE);
                    } else {
                        pageHolder.separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    pageHolder.header.setVisibility(View.GONE);
                    pageHolder.separator.setVisibility(View.GONE);
                }

                // If the page id does not resolve, only the content container is hidden. The
                // header logic above still applies, and no listener or tag is set on this bind.
                if (p != null) {
                    pageHolder.container.setVisibility(View.VISIBLE);
                    pageHolder.page.setText(context.getResources().getString(R.string.search_result_page, p.getPosition()));

                    // Decodes the raster file the file manager gives for this page's issue and
                    // position. Decoding runs on the calling thread during binding.
                    Bitmap pageBitmap = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getIssuePageRaster(p.getIssueId(), "30", p.getPosition()).toString());
                    pageHolder.cover.setImageBitmap(pageBitmap);

                    pageHolder.itemView.setOnClickListener(onClickListener);
                    // Page rows use the same zero-based tag, so page position 5 is tagged 4.
                    pageHolder.itemView.setTag(R.id.TAG_PAGE_POSITION, p.getPosition() - 1);

                    XRLog.d("p.getPosition()" + (p.getPosition() - 1));
                } else {
                    XRLog.d("---> p is null");
                    pageHolder.container.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Rows are articles plus pages, so 5 articles and 3 pages give 8 rows.
        return arts == null && pages == null ? 0 : arts.size() + pages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no articles, every position is a page row.
        return position < arts.size() ? ITEM_ARTICLE_TYPE : ITEM_PAGE_TYPE;
    }

    private class SectionComparator implements Comparator<ISection> {

        @Override
        public boolean equals(Object o) {
            return false;
        }

        /**
         * Equal section ids compare as 0. Otherwise the lower first page comes first, and on equal
         * first pages the smaller section id by compareTo does: ids "b" and "a" both starting on
         * page 2 give -1 for lhs "a". A null lhs returns 1 and a null rhs returns -1, moving null
         * sections toward the end.
         */
        @Override
        public int compare(ISection lhs, ISection rhs) {
            int result = 1;

            if (lhs == null) {
                return result;
            } else {
                if (rhs == null) {
                    result = -1;
                } else {
                    if (lhs.getSectionId().compareTo(rhs.getSectionId()) == 0) {
                        result = 0;
                    } else if (lhs.getFirstPage() < rhs.getFirstPage()) {
                        result = -1;
                    } else if (lhs.getFirstPage() <= rhs.getFirstPage() && lhs.getSectionId().compareTo(rhs.getSectionId()) < 0) {
                        result = -1;
                    }
                }
            }
            return result;
        }
    }
}
