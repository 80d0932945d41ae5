/*
 * Flattens a section-to-articles map into one article list and answers section lookups over it.
 * This lets a pinned-header list show each section's title above its first article and keep the
 * current section's title pinned while scrolling. Sections are numbered by the map's key order,
 * and an article belongs to a section when their section ids compare equal, so each lookup scans
 * the keys or the list linearly. The flattened list is built once in the constructor, so later
 * changes to the map are not reflected in it.
 */
package com.selsaria.viewerplus.ui.index.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.graphic.PinnedHeaderListView;
import com.selsaria.viewerplus.ui.index.views.IndexArticleView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IndexArticleAdapter extends ArrayAdapter<IArticle> implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener, SectionIndexer {

	private Map<ISection, List<IArticle>> mapping;
       	
	/**
	 * Static so it can run inside the super constructor call, before any field is set. Articles
	 * come out section by section in key order.
	 */
	public static List<IArticle> getArticles(Map<ISection, List<IArticle>> mapping) {
		List<IArticle> articles = new LinkedList<>();
		for(ISection s: mapping.keySet()) {
			articles.addAll(mapping.get(s));
		}
        XRLog.d("counting articles = " + articles.size());
        XRLog.d("counting sections = " + mapping.keySet().size());
		return articles;
	}

	public IndexArticleAdapter(Context context, int textViewResourceId,
			Map<ISection, List<IArticle>> mapping) {
		super(context, textViewResourceId, getArticles(mapping));
		this.mapping = mapping;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	IndexArticleView iArticleView;
        if (convertView == null) {
        	iArticleView = new IndexArticleView(parent.getContext());
        } else {
        	iArticleView = (IndexArticleView) convertView;
        }

        // Only the first article of its section shows the header. With section A holding three
        // articles and B two, rows 0 and 3 show headers.
        int section = getSectionForPosition(position);
        iArticleView.setArticle(getItem(position), (ISection)(getSections()[section]));
	    int positionForSection = getPositionForSection(section);
	    if(positionForSection == position) {
	    	iArticleView.showHeader();
	    } else {
	    	iArticleView.hideHeader();
	    }
        
        return iArticleView;
    }

	@Override
	public int getPinnedHeaderState(int position) {
		// With A on rows 0 to 2 and B on rows 3 and 4, row 2 is the last one before section 1
		// starts at row 3, so it gets 2. Rows of the final section find no next start (-1) and
		// keep 1.
		int state = 1;
        if (getCount() == 0 || position < 0) {
            return 0;
        }
        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 &&
                position == nextSectionPosition - 1) {
            state = 2;
        }
        return state;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		 TextView v = (TextView) header
	                .findViewById(R.id.index_article_header);
		 int section = getSectionForPosition(position);
		 String sectionTitle = ((ISection) (getSections())[section]).getTitle();
		 v.setText(sectionTitle);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The pinned header follows the first visible row on every scroll event.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}

	}

	@Override
	public int getPositionForSection(int section) {
        // Returns the index of the first article whose section id matches the key at that
        // position. It returns -1 when the index is past the last key or no article has that
        // section.
        int returnValue = -1;
        if(section < mapping.keySet().toArray().length){
        	ISection s = (ISection) mapping.keySet().toArray()[section];
            for (int i=0; i<getCount(); i++) {
            	IArticle a = getItem(i);
                if (a.getSectionId().compareTo(s.getSectionId()) == 0)
                {
                    returnValue = i;
                    break;
                }
            }
        }
        return returnValue;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Compares the article's section id against the keys in map order, giving the section's
		// zero-based position, or -1 when no key carries that id.
		IArticle article = getItem(position);
		Long sectionId = article.getSectionId();
        int count = 0;
        for(ISection s : mapping.keySet()){
            if (sectionId.compareTo(s.getSectionId()) == 0) {
            	return count;
        	}
            ++ count;
        }
        
		return -1;
	}

	@Override
	public Object[] getSections() {
		return mapping.keySet().toArray();
	}

}
