/*
 * Builds the slider popup, which holds a horizontal page pager and a tab bar of sections for the
 * issue currently held by the application's issue manager. It groups consecutive articles that
 * share a section id into page ranges. Each range becomes a tab, and selecting a tab scrolls the
 * pager to the item holding that section's first page. The tab bar is hidden when there are fewer
 * than two sections.
 */
package com.selsaria.viewerplus.ui.slider;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.ui.slider.views.HorizontalSlidePage;

import java.util.ArrayList;
import java.util.List;

/**
 * The main slider view, showing the issue pages with a tab bar of sections
 */

public class SliderView extends LinearLayout {
    private HorizontalSlidePage slidePages;

    private List<IArticle> articles;
    private List<SectionWrapper> sectionsList;
    private List<ISection> sectionIdList;
    private TabLayout sectionsContainer;
    /**
     * Set only for the first sectioned article; later sections look up their titles directly
     * inside the loop.
     */
    private ISection sectionForId;


    public SliderView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view, so the findViewById calls below search inside it.
        inflate(context, R.layout.popup_slider, this);
        slidePages = (HorizontalSlidePage) findViewById(R.id.horizontal_slide_page);
        sectionsContainer = (TabLayout) findViewById(R.id.tab_layout_category_bar);

        // generates tab layout with sections list
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        articles = VPApplication.getInstance().getIssueManager().getIssue().getArticles(issueId);

        IIssue is = (VPApplication.getInstance().getIssueManager().getIssue());
        List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId);
        // The last page's position closes the final section; with an empty page list the index is
        // -1 and get throws.
        int lastPdfPage = pages.get(pages.size() - 1).getPosition();

        XRLog.d("articles.size(): " + articles.size());

        sectionsList = new ArrayList<>();
        sectionIdList = new ArrayList<>();
        SectionWrapper curSection = null;

        // Articles are read in list order, and a section closes when the section id changes.
        // Articles with a null section id are skipped and leave the open section open. An id that
        // comes back after a different one starts a second, separate section.
        for (IArticle a : articles) {
            if (a.getSectionId() != null) {
                if (curSection == null) {
                    sectionForId = is.getSectionsForId(a.getSectionId());
                    curSection = new SectionWrapper();
                    curSection.setSectionId(a.getSectionId());

                    if (sectionForId != null) {
                        String title = sectionForId.getTitle();
                        curSection.setTitle(title);
                    }
                    curSection.setFirstPage(a.getFirstPage());
                } else if (curSection.getSectionId().compareTo(a.getSectionId()) != 0) {
                    // The closed section ends one page before the new article's first page, unless
                    // that page is not after the section's own first page. A section starting at
                    // 10 followed by an article at 11 ends at 11; one followed by an article at 15
                    // ends at 14.
                    if (a.getFirstPage() - 1 <= curSection.getFirstPage())
                        curSection.setLastPage(a.getFirstPage());
                    else
                        curSection.setLastPage(a.getFirstPage() - 1);

                    sectionsList.add(curSection);
                    curSection = new SectionWrapper();
                    curSection.setSectionId(a.getSectionId());
                    // When no section matches the id, the title is left unset and the case is only
                    // logged.
                    if (is.getSectionsForId(a.getSectionId()) != null)
                        curSection.setTitle(is.getSectionsForId(a.getSectionId()).getTitle());
                    else
                        XRLog.d("sectionsContainer GONE a.getSectionId(): " + a.getSectionId());
                    curSection.setFirstPage(a.getFirstPage());
                }
            }
        }

        // The open section runs to the issue's last page. If no article had a section id, the list
        // stays empty and no tab is added.
        if (curSection != null) {
            curSection.setLastPage(lastPdfPage);
            sectionsList.add(curSection);
        }


        // Existing tabs are cleared so that tab positions line up with the indexes of
        // sectionsList.
        sectionsContainer.removeAllTabs();
        for (int i = 0; i < sectionsList.size(); i++) {
            sectionsContainer.addTab(sectionsContainer.newTab().setText(sectionsList.get(i).getTitle()));
            XRLog.d("sectionsList: " + sectionsList.get(i).getSectionId() + " sectionsList.get(i).getTitle(): " + sectionsList.get(i).getTitle());
            sectionIdList.add(sectionsList.get(i));
        }
        sectionsContainer.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (slidePages != null) {
                    // The tab position indexes sectionIdList, and halving the section's first page
                    // position gives the pager item: position 7 gives item 3.
                    slidePages.setCurrentItem(sectionIdList.get(tab.getPosition()).getFirstPage() / 2, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // if there is only one section or no one, hide the TabLayout
        if (sectionsList.size() <= 1) {
            sectionsContainer.setVisibility(GONE);
        }
    }


    public ViewPager getViewPager() {
        return slidePages;
    }

}
