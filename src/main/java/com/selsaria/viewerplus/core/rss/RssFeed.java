package com.selsaria.viewerplus.core.rss;

import java.util.ArrayList;

/**
 * The items of an RSS feed, in document order.
 */
public class RssFeed {

    private ArrayList<RssItem> mRssItems = new ArrayList<RssItem>();

    void addRssItem(RssItem rssItem) {
        mRssItems.add(rssItem);
    }

    public ArrayList<RssItem> getRssItems() {
        return mRssItems;
    }
}
