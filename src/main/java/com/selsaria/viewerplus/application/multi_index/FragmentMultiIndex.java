/*
 * Builds the issue index from two lists: sections on one side, and a flat article list under
 * sticky section headers on the other. Sections are sorted by first page, and the article list is
 * built section by section in that order, so each section's articles sit at consecutive positions
 * and both lists follow page order. Scroll listeners keep the two lists in step. Scrolling the
 * articles highlights the matching section, and tapping a section scrolls the articles to its
 * first entry; the shared sectionClicked flag stops that second scroll from echoing back. Tapping
 * a fully visible article broadcasts a goto-page request for its first page.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FragmentMultiIndex extends VPFragment {

    /**
     * Built by getArticlesList and grouped by section; indexes here are adapter positions of the
     * articles list.
     */
    List<IArticle> articlesList;
    List<ISection> sectionsList;
    RecyclerView articlesRecyclerView;
    RecyclerView sectionsRecyclerView;
    RecyclerView.OnScrollListener sectionScrollListener;
    RecyclerView.OnScrollListener articlesScrollListener;
    StickyRecyclerHeadersDecoration headersDecor;
    RecyclerItemClickListener sectionClickListener;
    /**
     * Section to open at start, read from the arguments; -1 means none was given.
     */
    Long currentSectionID;
    /**
     * Section row that the last articles scroll resolved to; articlesScrollListener writes it and
     * sectionScrollListener reads it once the sections list stops.
     */
    int sectionPosition;
    IndexSectionsAdapter sectionAdapter;
    private SectionPageComparator mSectionPageComparator = new SectionPageComparator();
    /**
     * Set before any articles scroll that a section pick starts, so that articlesScrollListener
     * skips its sync on the next idle state and only clears the flag.
     */
    Boolean sectionClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The activity always puts this key, with -1 when its own intent had no section.
        currentSectionID = getArguments().getLong(VPIndexActivityNew.CURRENT_SECTION_ID);

        View mainView = inflater.inflate(R.layout.fragment_multi_index, container, false);

        // Must run before the adapters are built, since it fills both articlesList and
        // sectionsList.
        getArticlesList();

        articlesRecyclerView = (RecyclerView) mainView.findViewById(R.id.articles_recyclerview);
        final IndexArticlesAdapterExtended adapter = new IndexArticlesAdapterExtended(getActivity().getApplicationContext());
        adapter.addAll(articlesList);
        articlesRecyclerView.setAdapter(adapter);
        articlesRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));

        // The decoration groups rows by the adapter's getHeaderId, which is the article's section
        // id.
        headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        articlesRecyclerView.addItemDecoration(headersDecor);

        // The decoration caches header views, so any full data change, such as the one
        // onConfigurationChanged triggers, clears them to be rebuilt.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        sectionsRecyclerView = (RecyclerView) mainView.findViewById(R.id.sections_recyclerview);

        articlesRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                LinearLayoutManagerWithSmoothScroller llmArticles = (LinearLayoutManagerWithSmoothScroller)articlesRecyclerView.getLayoutManager();
                // Example: with positions 3 to 7 fully visible, tapping 5 or 7 sends the
                // broadcast, while tapping a clipped row at 8 does nothing.
                int first = llmArticles.findFirstCompletelyVisibleItemPosition();
                int last= llmArticles.findLastCompletelyVisibleItemPosition();

                // Only jump to the article's page when the tapped item is fully visible
                if(first == position || last == position || first < position && position < last){
                    // VPIndexActivityNew listens for this broadcast while resumed, returns the
                    // page and finishes.
                    GotoPageReceiver.sendBroadcast(getActivity().getApplicationContext(),
                            VPApplication.getInstance().getIssueManager().getCurrentAppId(),
                            articlesList.get(position).getIssueId(), articlesList.get(position).getId(),
                            articlesList.get(position).getFirstPage());
                }
            }
        }));

        // findViewById returns null when the inflated layout has no sections list; then only the
        // articles list is positioned.
        if(sectionsRecyclerView != null) {
            sectionsRecyclerView.setAdapter(sectionAdapter = new IndexSectionsAdapter(getActivity().getApplicationContext(),
                    sectionsList));
            sectionsRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));

            setListeners();

            if (currentSectionID != -1) {
                final int sectionPos = getSectionPosition(currentSectionID);
                // Position 0 needs no work, because the sections adapter starts with row 0
                // highlighted and the articles list starts at that section's first article; -1, an
                // unknown id, is skipped as well.
                if (sectionPos > 0) {
                    // One-shot listener: the row to click only exists as a view once the smooth
                    // scroll has brought it on screen, so the work waits for the idle state and
                    // then removes itself.
                    sectionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                LinearLayoutManagerWithSmoothScroller layoutManager =
                                        (LinearLayoutManagerWithSmoothScroller) sectionsRecyclerView.getLayoutManager();
                                View child = layoutManager.findViewByPosition(sectionPos);
                                // Set before the articles scroll so that articlesScrollListener
                                // does not re-pick the section from wherever the articles list
                                // lands.
                                sectionClicked = true;
                                // The click runs the row's own listener from IndexSectionsAdapter,
                                // which highlights it.
                                sectionsRecyclerView.getChildAt(sectionsRecyclerView.indexOfChild(child)).performClick();
                                int firstArticle = getFirstArticleSectionPosition(currentSectionID);
                                articlesRecyclerView.smoothScrollToPosition(firstArticle);
                                sectionsRecyclerView.removeOnScrollListener(this);
                            }
                        }
                    });
                    sectionsRecyclerView.smoothScrollToPosition(sectionPos);
                }
            }
        }else{

            // With no sections list, only the articles are scrolled to the requested section's
            // first entry.
            if (currentSectionID != -1) {
                int firstArticle = getFirstArticleSectionPosition(currentSectionID);
                articlesRecyclerView.smoothScrollToPosition(firstArticle);
            }
        }
        return mainView;
    }

    /**
     * Wires the three listeners that sync the lists; it is only called when the sections list
     * exists, since each listener uses it.
     */
    private void setListeners(){

        sectionScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){

                    // Null when that row is not laid out, in which case no highlight is applied.
                    RecyclerView.ViewHolder holder = sectionsRecyclerView.findViewHolderForAdapterPosition(sectionPosition);

                    if(holder!=null)
                        sectionAdapter.onItemSelected(holder, sectionPosition);

                    // Removed after each use and added again for each sync started by
                    // articlesScrollListener whose row is not already fully visible.
                    sectionsRecyclerView.removeOnScrollListener(this);
                }
            }
        };

        articlesScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){

                    // When the flag is set, this idle state ends a scroll started by a section
                    // pick whose highlight is already handled, so the flag is cleared and the next
                    // user scroll syncs again.
                    if(!sectionClicked) {
                        LinearLayoutManagerWithSmoothScroller llmArticles = (LinearLayoutManagerWithSmoothScroller)articlesRecyclerView.getLayoutManager();
                        int firtsArticle = llmArticles.findFirstCompletelyVisibleItemPosition();
                        // -1 when no row is completely visible: the sections list is left as it is.
                        if (firtsArticle == RecyclerView.NO_POSITION)
                            return;

                        // Example: articles 0 to 2 belong to section A and 3 to 5 to section B; if
                        // the scroll stops with article 4 as the first fully visible one,
                        // sectionPosition becomes B's row, 1.
                        sectionPosition = getSectionPosition(articlesList.get(firtsArticle).getSectionId());

                        // A row already fully visible may not move, and then no idle state comes:
                        // it is selected now instead.
                        LinearLayoutManagerWithSmoothScroller llmSections = (LinearLayoutManagerWithSmoothScroller)sectionsRecyclerView.getLayoutManager();
                        if (llmSections.findFirstCompletelyVisibleItemPosition() <= sectionPosition && sectionPosition <= llmSections.findLastCompletelyVisibleItemPosition())
                            sectionScrollListener.onScrollStateChanged(sectionsRecyclerView, RecyclerView.SCROLL_STATE_IDLE);
                        else
                            sectionsRecyclerView.addOnScrollListener(sectionScrollListener);
                        sectionsRecyclerView.smoothScrollToPosition(sectionPosition);
                    }
                    else
                        sectionClicked = false;
                }
            }
        };

        articlesRecyclerView.addOnScrollListener(articlesScrollListener);

        // A section tap scrolls both lists: the sections list to the tapped row and the articles
        // list to that section's first article.
        sectionClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                sectionsRecyclerView.smoothScrollToPosition(position);

                // Must be set before the articles scroll ends; otherwise articlesScrollListener
                // would take the section of the first fully visible article, which differs when
                // the target article cannot reach the top.
                sectionClicked = true;
                ISection section = sectionsList.get(position);

                int firstArticle = getFirstArticleSectionPosition(section.getSectionId());
                articlesRecyclerView.smoothScrollToPosition(firstArticle);
            }
        });

        sectionsRecyclerView.addOnItemTouchListener(sectionClickListener);
    }

    /**
     * Finds the first article whose section id equals sectionID, using a counter that starts at -1
     * and is bumped before each test. Example: for sections [A, A, B], looking for B returns 2.
     * With no match the loop runs to the end and returns the last index; an empty list gives -1.
     */
    private int getFirstArticleSectionPosition(Long sectionID){
        int firstArticle = -1;
        for (IArticle article : articlesList) {
            ++firstArticle;
            if(article.getSectionId().equals(sectionID))
                break;
        }

        return firstArticle;
    }

    /**
     * Row of sectionId in the sorted sections list, matched with compareTo, or -1 when it is
     * absent.
     */
    private int getSectionPosition(Long sectionId){
        int pos = 0;
        for (ISection section : sectionsList) {
            if(sectionId.compareTo(section.getSectionId()) == 0)
                return pos;

            ++pos;
        }
        return -1;
    }

    /**
     * Loads the sections first, then appends each section's articles in section order, which keeps
     * the list grouped the way the sticky headers and getFirstArticleSectionPosition expect.
     */
    private void getArticlesList() {
        getSectionsList();

        List<IArticle> articles = new LinkedList<IArticle>();

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        Long currentIssueId = issueManager.getIssue().getCatalogItem().getId();

        for (ISection section : sectionsList) {
            articles.addAll(issueManager.getIssue().getArticlesForSectionId(currentIssueId, section.getSectionId()));
        }


        articlesList = articles;
    }

    /**
     * Sorts the issue's sections in place by first page, so both lists and the article order
     * follow page order.
     */
    private void getSectionsList(){
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        Long currentIssueId = issueManager.getIssue().getCatalogItem().getId();

        List<ISection> sections = issueManager.getIssue().getSections(currentIssueId);
        Collections.sort(sections, mSectionPageComparator);
        sectionsList = sections;
    }

    @Override
    public String getName() {
        return FragmentMultiIndex.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.VIEWER_INDEX;
    }

    /**
     * notifyDataSetChanged reaches the observer added in onCreateView, which invalidates the
     * cached sticky headers so they are rebuilt for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        articlesRecyclerView.getAdapter().notifyDataSetChanged();
    }
}
