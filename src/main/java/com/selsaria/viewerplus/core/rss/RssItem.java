package com.selsaria.viewerplus.core.rss;

import java.util.Date;

/**
 * One item of an RSS feed. Items compare by publication date; an item without a date is older
 * than any dated one.
 */
public class RssItem implements Comparable<RssItem> {

    private String mTitle;
    private String mDescription;
    private String mLink;
    private String mImage;
    private String mEnclosure;
    private Date mPubDate;

    public String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    void setDescription(String description) {
        mDescription = description;
    }

    public String getLink() {
        return mLink;
    }

    void setLink(String link) {
        mLink = link;
    }

    public String getImage() {
        return mImage;
    }

    void setImage(String image) {
        mImage = image;
    }

    /**
     * The url of the item's enclosure (its attached picture).
     */
    public String getEnclosure() {
        return mEnclosure;
    }

    void setEnclosure(String enclosure) {
        mEnclosure = enclosure;
    }

    public Date getPubDate() {
        return mPubDate;
    }

    void setPubDate(Date pubDate) {
        mPubDate = pubDate;
    }

    @Override
    public int compareTo(RssItem another) {
        if (mPubDate == null || another.mPubDate == null) {
            return mPubDate == null ? (another.mPubDate == null ? 0 : -1) : 1;
        }
        return mPubDate.compareTo(another.mPubDate);
    }
}
